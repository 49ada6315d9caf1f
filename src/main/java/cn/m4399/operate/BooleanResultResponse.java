/*
 * Response handler that treats any body containing a "code" key as success and keeps the boolean
 * "result" field.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class BooleanResultResponse implements JsonResponseHandler {
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // Success depends only on the "code" key being present. Its value is ignored, so a body
        // with any code passes.
        return new JsonChecker()
                .requireKey("code")
                .check(body);
    }

    @Override
    public void parse(JSONObject result) {
        // optBoolean yields false when "result" is missing or not convertible, so a missing field
        // reads as false.
        this.result = result.optBoolean("result");
    }
}
