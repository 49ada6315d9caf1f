/*
 * Acts on one server-given link. route compares func with the game box marker and then either
 * launches the box app or opens url in an HtmlFragment hosted by OperateActivity. The fields of
 * Action start empty, and parse overwrites all three.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * Routes one server-given link. A link is a JSON object:
 * - "func": "4399game" opens the game box app (its download page when it is not installed);
 * - otherwise "url" opens in the SDK's web page, titled "title".
 */
public class ActionRouter {
    static final String FUNC_GAME_BOX = "4399game";

    public static void route(Activity activity, Action action) {
        if (FUNC_GAME_BOX.equals(action.func)) {
            // An empty id adds no coupon extra, so the box opens at its start.
            new GameBoxLauncher().withId("").launch(activity);
        } else {
            HtmlFragment.builder()
                    .title(action.title)
                    .url(action.url)
                    .start(activity, 0, OperateActivity.class);
        }
    }

    /**
     * One link, read from its JSON by parse.
     */
    public static class Action {
        String func = "";
        String url = "";
        String title = "";

        public void parse(JSONObject json) {
            // optString gives "" for a missing key, so an absent key leaves an empty field rather
            // than null.
            func = json.optString("func");
            url = json.optString("url");
            title = json.optString("title");
        }
    }
}
