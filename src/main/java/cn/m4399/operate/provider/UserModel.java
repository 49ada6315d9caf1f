/*
 * Carries one user's fields, which parse fills from a server answer. Every string starts empty, so
 * none is ever null, and isValid tells a signed-in user from an empty model.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.JsonResponseHandler;
import cn.m4399.operate.User;

import org.json.JSONObject;

/**
 * The provider's user, parsed from the server's user answer. An empty model (no uid or no state)
 * stands for nobody signed in.
 */
public class UserModel implements JsonResponseHandler {
    public String uid = "";
    public String name = "";
    public String state = "";
    public String server = "";
    /**
     * The real-name check: 1 passed, 0 not done, 2 rejected, any other value under review.
     */
    public int validateState;
    /**
     * 2 when a phone is bound.
     */
    public int phoneBound;

    public boolean isValid() {
        // Both fields are needed: the provider stores and sends state, and matches users by uid.
        return !uid.isEmpty() && !state.isEmpty();
    }

    public User toUser() {
        // Only uid, name and state carry over; server and the check fields are dropped.
        return new User(uid, name, state);
    }

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        // Uses the same test as the config answer: code 200 and a "result" object, with stateCode
        // unused.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject data) {
        uid = data.optString("uid");
        name = data.optString("name");
        state = data.optString("state");
        server = data.optString("server");
        // optInt gives 0 when the key is missing, which reads as a check not done.
        validateState = data.optInt("validate_state");
        phoneBound = data.optInt("phone_bound");
    }

    @Override
    public String toString() {
        return "UserModel{uid='" + uid + "', name='" + name + "', state='" + state + "', server='" + server + "'}";
    }
}
