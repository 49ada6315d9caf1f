/*
 * Builds and posts a login error report. Each fluent setter stores one named field, and report
 * logs the fields as a warning, then sends them with the device id in a request that has no
 * callback. Fields keep insertion order in a LinkedHashMap, so setting the same field twice keeps
 * the later value in the first position. Nothing clears the fields, so a second report call sends
 * the same set again.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A small error report sent to the server: an event name and whatever the caller adds. Only the
 * fields that were set are sent; the answer is not read.
 */
public class LoginErrorReport {
    private static final String REPORT_URL = "https://api.example/openapiv2/login-error.html";

    private final Map<String, String> fields = new LinkedHashMap<>();

    public LoginErrorReport event(String event) {
        return put("event", event);
    }

    public LoginErrorReport code(int code) {
        return put("code", String.valueOf(code));
    }

    public LoginErrorReport message(String message) {
        return put("message", message);
    }

    public LoginErrorReport setValue(String value) {
        return put("value", value);
    }

    public LoginErrorReport url(String url) {
        return put("url", url);
    }

    public LoginErrorReport extra(Map<String, String> extra) {
        // The whole map is flattened into one JSON object string under the single key extra; for
        // example a map of a to 1 becomes the text {"a":"1"}.
        return put("extra", new JSONObject(extra).toString());
    }

    public LoginErrorReport activity(Activity activity) {
        // A null activity is recorded as an empty string, so the field is still sent.
        return put("activity", activity == null ? "" : activity.getClass().getName());
    }

    public LoginErrorReport cause(Throwable cause) {
        // String.valueOf turns a null cause into the text null instead of throwing.
        return put("cause", String.valueOf(cause));
    }

    public LoginErrorReport keyInfo(String keyInfo) {
        return put("key_info", keyInfo);
    }

    public LoginErrorReport userAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public LoginErrorReport errorInfo(String errorInfo) {
        return put("error_info", errorInfo);
    }

    public void report() {
        Logger.warn("Login error report: " + fields);
        // execute gets no callback, so the server's answer and any failure go unseen here.
        HttpClient2.getInstance().url(REPORT_URL)
                .param("device", SdkProvider.getInstance().getDeviceId())
                .params(fields)
                .execute();
    }

    private LoginErrorReport put(String key, String value) {
        fields.put(key, value);
        return this;
    }
}
