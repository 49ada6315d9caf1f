/*
 * Holds one captcha answer and renders it as the JSON text of a refresh request; jsonfy builds a
 * fresh object from the two fields on every call.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user answered to a captcha: the captcha's id and the typed text.
 */
public class RetValue {
    private final String captchaId;
    private final String captcha;

    RetValue(String captchaId, String captcha) {
        this.captchaId = captchaId;
        this.captcha = captcha;
    }

    /**
     * The answer as the refresh request sends it: {"captcha_id": ..., "captcha": ...}.
     */
    public String jsonfy() {
        JSONObject json = new JSONObject();
        try {
            json.put("captcha_id", captchaId);
            json.put("captcha", captcha);
        } catch (JSONException e) {
            // These keys are fixed non-null strings, so put has nothing to reject and the catch
            // only logs.
            e.printStackTrace();
        }
        return json.toString();
    }
}
