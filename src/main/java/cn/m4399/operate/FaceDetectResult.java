/*
 * A JsonResponseHandler that checks the code and keeps the JSON unchanged. Callers such as
 * CouponLoader and FabRequest pick their fields from json().
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * A plain JSON answer: the parsed JSON is kept as it came (the "result" object when the answer has
 * one, see HttpClient2) for the caller to read.
 */
public class FaceDetectResult implements JsonResponseHandler {
    private JSONObject json;

    /**
     * Success needs HTTP 200 and a "code" of 200. An answer without "code" (a HEAD answer has no
     * body) counts by the HTTP status alone.
     */
    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        // Example: HTTP 200 with code 500 fails, and HTTP 200 with no code passes.
        return stateCode == HttpURLConnection.HTTP_OK && json.optInt("code", 200) == 200;
    }

    @Override
    public void parse(JSONObject data) {
        this.json = data;
    }

    public JSONObject json() {
        // This is null until parse has run.
        return json;
    }
}
