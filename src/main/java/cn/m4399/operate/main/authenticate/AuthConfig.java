/*
 * Parses the flexible-authentication config response into a status, dialog texts and buttons, and
 * derives a display mode from them. isSuccess accepts the response only when HTTP status is 200
 * and the JSON has code 200 and a result key. parse then maps the remote status and reads the
 * config object. parseButton and parseComplexButton turn JSON buttons into BtnBase and BtnComplex,
 * and a BtnComplex carries up to two ActionLinks.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements JsonResponseHandler {
    /**
     * MODE_DEFAULT and MODE_OTHER_LINK hold the same value, 4.
     */
    static final int MODE_CLOSE = 1, MODE_NORMAL = 2, MODE_SECOND_LINK = 3, MODE_OTHER_LINK = 4, MODE_DEFAULT = 4;

    int mode;

    int status;
    String title;
    String content;
    String tips;
    BtnBase skipButton;
    BtnComplex otherLink;
    BtnBase closeButton;
    BtnComplex button;

    BtnBase parseButton(JSONObject btnObj) {
        if (null == btnObj) return null;
        BtnBase button = new BtnBase();
        button.name = btnObj.optString("name");
        button.func = btnObj.optString("func");
        return button;
    }

    BtnComplex parseComplexButton(JSONObject btnObj) {
        if (null == btnObj) return null;
        BtnComplex button = new BtnComplex();
        button.name = btnObj.optString("name");
        button.func = btnObj.optString("func");

        // A close button gets no links, so its url array is not read.
        if ("close".equals(button.func)) return button;

        JSONArray linkArr = btnObj.optJSONArray("url");
        if (null == linkArr) return button;

        // Only the first two url entries are read, and any further entries are dropped. With a
        // single entry, secondLink stays null, which hasSecondLink reports as false.
        int len = linkArr.length();
        if (len > 0) {
            JSONObject linkObj = linkArr.optJSONObject(0);
            button.firstLink = new ActionLink(linkObj.optString("type"),
                    linkObj.optString("value"));
        }

        if (len > 1) {
            JSONObject linkObj = linkArr.optJSONObject(1);
            button.secondLink = new ActionLink(linkObj.optString("type"),
                    linkObj.optString("value"));
        }
        return button;
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject data) {
        return httpStatus == 200
                && new JsonChecker().expect(200, "code").requireKey("result").check(data);
    }

    @Override
    public void parse(JSONObject data) {
        status = mapStatus(data.optInt("status"));
        JSONObject configObj = data.optJSONObject("config");
        // Set before the null check so that a response with no config object still has mode 4,
        // with every text and button left null.
        mode = MODE_OTHER_LINK;

        if (null == configObj) return;

        title = configObj.optString("title");
        content = configObj.optString("content");
        tips = configObj.optString("tips");
        skipButton = parseButton(configObj.optJSONObject("btn_skip"));
        otherLink = parseComplexButton(configObj.optJSONObject("other_link"));

        closeButton = parseButton(configObj.optJSONObject("btn_x"));
        JSONArray buttonsObj = configObj.optJSONArray("buttons");

        if (null != buttonsObj) {
            // Only the first entry becomes the button. An empty array gives null here, so button
            // stays null.
            button = parseComplexButton(buttonsObj.optJSONObject(0));
        }

        // Mode precedence runs from lowest to highest: normal; then, for status 54, close or
        // other-link depending on the button; then second-link; then other-link whenever
        // other_link exists. For example, remote status 2 (mapped to 54) with a close button and
        // no other_link gives MODE_CLOSE. A non-close button with two url entries gives
        // MODE_SECOND_LINK.
        mode = MODE_NORMAL;

        if (null != button) {
            if (status == 54) {
                mode = button.isClose() ? MODE_CLOSE : MODE_OTHER_LINK;
            }

            // A second link takes precedence over the modes above.
            if (button.hasSecondLink()) {
                mode = MODE_SECOND_LINK;
            }
        }

        if (null != otherLink) {
            mode = MODE_OTHER_LINK;
        }
    }

    boolean hasSkipButton() {
        return skipButton != null;
    }

    /**
     * Remote 1 becomes 50 and remote 2 becomes 54. Any other value, including a missing status
     * read as 0, becomes 51.
     */
    private int mapStatus(int remoteStatus) {
        if (remoteStatus == 1) {
            return 50;
        } else if (remoteStatus == 2) {
            return 54;
        } else {
            return 51;
        }
    }

    static class BtnBase {
        String name;
        String func;
    }

    static class BtnComplex extends BtnBase {
        ActionLink firstLink;
        ActionLink secondLink;
        String type;

        boolean hasSecondLink() {
            return null != secondLink;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class ActionLink {
        String type, value;

        public ActionLink(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
