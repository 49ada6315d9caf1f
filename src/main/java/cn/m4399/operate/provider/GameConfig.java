/*
 * Holds the game's config answer: isSuccess decides whether an answer is usable, then parse
 * replaces every part with one built from its own JSON key. Each part's constructor treats null as
 * an empty object, so a missing key gives a present part that is off or empty. No field is ever
 * null, before or after a load.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.JsonResponseHandler;

import org.json.JSONObject;

/**
 * The game's config as the server answers it. Before a load, every part is present and off.
 */
public class GameConfig implements JsonResponseHandler {
    /**
     * Stays empty until a load succeeds; the user fetch and the web pages send this value as
     * game_key.
     */
    public String gameKey = "";
    public Notice notice = new Notice();
    public Switch upgrade = new Switch();
    public Switch cloudGame = new Switch();
    /**
     * The tablet purchase check.
     */
    public Switch settings = new Switch();
    public AppConfig appConfig = new AppConfig();
    public CouponConfig coupon = new CouponConfig();
    public PayConfig payConfig = new PayConfig();

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        // Only a body with code 200 and a "result" object counts; the HTTP stateCode is not looked
        // at.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject data) {
        // optString gives an empty string for a missing key, so gameKey never becomes null.
        gameKey = data.optString("game_key");
        notice = new Notice(data.optJSONObject("notice"));
        upgrade = new Switch(data.optJSONObject("upgrade"));
        cloudGame = new Switch(data.optJSONObject("cloud_game"));
        // The settings switch is read from the pad_check key, not from a key of its own name.
        settings = new Switch(data.optJSONObject("pad_check"));
        appConfig = new AppConfig(data.optJSONObject("app_config"));
        coupon = new CouponConfig(data.optJSONObject("coupon"));
        payConfig = new PayConfig(data.optJSONObject("pay_config"));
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
            // The switch is off both when the object is missing and when it has no true "enabled"
            // boolean.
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
            // Swapping null for an empty object lets every opt call fall back to false or an empty
            // string.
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
            // With no object, appId is empty.
            appId = json == null ? "" : json.optString("app_id");
        }
    }

    /**
     * The pay page's coupons: whether they are on, and the url of the user's coupon list page.
     */
    public static class CouponConfig {
        public final String listSource;
        /**
         * Unlike the other parts, this flag is private and is read through enabled().
         */
        private final boolean enabled;

        CouponConfig() {
            this(null);
        }

        CouponConfig(JSONObject json) {
            // Same null handling as Notice: a missing coupon object means coupons are off and
            // listSource is empty.
            JSONObject j = json == null ? new JSONObject() : json;
            enabled = j.optBoolean("enabled");
            listSource = j.optString("list_source");
        }

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The game's pay settings: the body text of its orders, its union (the channel the game is
     * published through) and bz mode, in which the pay page takes no coupons.
     */
    public static class PayConfig {
        public final String body;
        public final String union;
        public final boolean bzMode;

        PayConfig() {
            this(null);
        }

        PayConfig(JSONObject json) {
            // A missing pay_config gives an empty body and union and turns bz mode off.
            JSONObject j = json == null ? new JSONObject() : json;
            body = j.optString("body");
            union = j.optString("union");
            bzMode = j.optBoolean("bz_mode");
        }
    }
}
