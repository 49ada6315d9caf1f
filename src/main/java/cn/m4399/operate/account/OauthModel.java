/*
 * Holds the fields of an oauth answer: isSuccess accepts a code of 200 with a result object, parse
 * copies the known keys, and toUserModel moves the user fields into a UserModel for the provider.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonResponseHandler;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONObject;

/**
 * The server's oauth answer. For a user it carries the user's fields, or "verify" when a captcha
 * must be passed first; for the web login it names the login page and its backup.
 */
public class OauthModel implements JsonResponseHandler {
    public String uid = "";
    public String name = "";
    public String state = "";
    public String server = "";
    public String loginUrl = "";
    public String backupUrl = "";
    /**
     * The captcha to pass ("captcha_id", "captcha_url"), or null.
     */
    public JSONObject verifyModel;

    public boolean needVerify() {
        return verifyModel != null;
    }

    public boolean userValid() {
        // Both uid and state must be non-empty; a name alone does not make a valid user.
        return !uid.isEmpty() && !state.isEmpty();
    }

    UserModel toUserModel() {
        UserModel user = new UserModel();
        user.uid = uid;
        user.name = name;
        user.state = state;
        user.server = server;
        return user;
    }

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject data) {
        // optString turns a missing key into "", so every string field stays non-null; only
        // verifyModel can become null.
        uid = data.optString("uid");
        name = data.optString("name");
        state = data.optString("state");
        server = data.optString("server");
        loginUrl = data.optString("login_url");
        backupUrl = data.optString("backup_url");
        verifyModel = data.optJSONObject("verify");
    }
}
