/*
 * Holds what a face-verification status dialog shows and fills it from a status and title, from a
 * server JSON object, or from both. The two-argument constructor sets defaults that depend on the
 * status, and parse then overwrites fields from the response. FVStatusProvider relies on that
 * order: it constructs first, then parses.
 */
package cn.m4399.operate.fv;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVInfo {

    /**
     * 4 matches none of the Key types, which run from 0 to 3, so FVBaseDialog sets no status icon
     * for it unless parse maps an icon.
     */
    public int status = 4;
    public boolean onlyFirst;
    public String title, content;
    public FVLink link = new FVLink();
    public FVButton closeButton = new FVButton();
    public FVButton accountButton = new FVButton();
    public FVButton button = new FVButton();
    public FVButton secondButton = new FVButton();

    public FVInfo() {
    }

    /**
     * A null object leaves every field untouched. An absent title keeps the one given before, and
     * other absent string fields become "" through optString.
     */
    public void parse(JSONObject data) {
        if (null == data) return;

        // A missing value, or any value other than 1, gives false.
        onlyFirst = data.optInt("only_first") == 1;
        title = data.optString("title", title);
        content = data.optString("content");
        accountButton.parse(data.optJSONObject("btn_change_account"));

        link.parse(data.optJSONObject("link"));

        closeButton.parse(data.optJSONObject("close_button"));

        // Only the first two entries are used, as the first and second buttons. With fewer
        // entries, the buttons left over keep their earlier values.
        JSONArray buttons = data.optJSONArray("buttons");
        if (null != buttons) {
            if (buttons.length() > 0) button.parse(buttons.optJSONObject(0));
            if (buttons.length() > 1) secondButton.parse(buttons.optJSONObject(1));
        }

        String icon = data.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            // An unknown or empty icon leaves status as it was, for example the value set by the
            // two-argument constructor.
            switch (icon) {
                case "face_detect":
                    status = FVStatusProvider.Key.limit.type();
                    break;
                case "face_detect_success":
                    status = FVStatusProvider.Key.success.type();
                    break;
                case "face_detect_fail":
                    status = FVStatusProvider.Key.fail.type();
                    break;
                case "face_detect_maintain":
                    status = FVStatusProvider.Key.maintain.type();
                    break;
                default:
                    break;
            }
        }
    }

    public FVInfo(int status, String title) {
        this.status = status;
        this.title = title;

        // Maintenance gets the quit-game label and the exit_game action. Every other status gets
        // the success label and the fv_exit_popup action.
        button.name = ResUtils.getString(status == FVStatusProvider.Key.maintain.type()
                ? R.string.m4399_ope_quit_game
                : R.string.m4399_ope_fv_status_success_action);

        button.action = status == FVStatusProvider.Key.maintain.type()
                ? "exit_game" : "fv_exit_popup";
    }

    public static class FVLink {
        public String url, name;
        public int forumsId, tid;

        private void parse(JSONObject data) {
            if (null == data) return;

            url = data.optString("url");
            name = data.optString("name");
            forumsId = data.optInt("forums_id");
            tid = data.optInt("tid", 0);
        }
    }

}
