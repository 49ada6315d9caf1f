package cn.m4399.operate.provider;

import cn.m4399.operate.JsonResponseHandler;

import org.json.JSONObject;

/**
 * The game's config as the server answers it. Before a load, every part is present and off.
 */
public class GameConfig implements JsonResponseHandler {
    public String gameKey = "";
    public Notice notice = new Notice();
    public Switch upgrade = new Switch();
    public Switch cloudGame = new Switch();
    /**
     * The tablet purchase check.
     */
    public Switch settings = new Switch();
    public AppConfig appConfig = new AppConfig();

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject data) {
        gameKey = data.optString("game_key");
        notice = new Notice(data.optJSONObject("notice"));
        upgrade = new Switch(data.optJSONObject("upgrade"));
        cloudGame = new Switch(data.optJSONObject("cloud_game"));
        settings = new Switch(data.optJSONObject("pad_check"));
        appConfig = new AppConfig(data.optJSONObject("app_config"));
    }

    @Override
    public String toString() {
        return "GameConfig{gameKey='" + gameKey + "'}";
    }

    public static class Switch {
        public final boolean enabled;

        Switch() {
            this(null);
        }

        Switch(JSONObject json) {
            enabled = json != null && json.optBoolean("enabled");
        }
    }

    public static class Notice {
        public final boolean enabled;
        public final boolean popup;
        public final String title;
        public final String content;
        public final String action;

        Notice() {
            this(null);
        }

        Notice(JSONObject json) {
            JSONObject j = json == null ? new JSONObject() : json;
            enabled = j.optBoolean("enabled");
            popup = j.optBoolean("popup");
            title = j.optString("title");
            content = j.optString("content");
            action = j.optString("action");
        }
    }

    /**
     * The one-key sign-in service's settings for this game.
     */
    public static class AppConfig {
        public final String appId;

        AppConfig() {
            this(null);
        }

        AppConfig(JSONObject json) {
            appId = json == null ? "" : json.optString("app_id");
        }
    }
}
