/*
 * Filled from the server's service config answer. Both fields start as "" and optString gives ""
 * for a missing key, so readers such as ServicePhone get "" rather than null for a missing
 * contact.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The customer service contacts that the status pages show: a QQ number and a phone number.
 */
public class ServiceConfig implements JsonResponseHandler {
    public String qq = "";
    public String phone = "";

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        return new JsonChecker().expect(200, "code").requireKey("result").check(json);
    }

    @Override
    public void parse(JSONObject data) {
        qq = data.optString("qq");
        phone = data.optString("phone");
    }
}
