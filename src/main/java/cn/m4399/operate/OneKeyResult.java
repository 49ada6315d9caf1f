/*
 * Fetches and caches the one-key login config. request sends the device id and, on a successful
 * answer, stores the parsed OneKeyData before passing the result on. The getters read that cache
 * and give defaults until then. OneKeyData acts as the request's JsonResponseHandler, both judging
 * success and parsing the answer.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one-key login data from the server: the carrier brand shown on the auth page and the
 * partners whose terms the privacy text links. Until a request succeeds, the brand is empty and
 * there are no partners.
 */
public class OneKeyResult {
    private static final String ONE_KEY_URL = "https://api.example/openapiv2/onekey-config.html";

    private OneKeyData data;

    /**
     * A successful answer replaces the data held here before the callback runs.
     */
    public void request(final ResultCallback<OneKeyData> callback) {
        HttpClient2.getInstance().url(ONE_KEY_URL)
                .param("device", SdkProvider.getInstance().getDeviceId())
                .execute(OneKeyData.class, new ResultCallback<OneKeyData>() {
                    @Override
                    public void onResult(AlResult<OneKeyData> result) {
                        if (result.success()) {
                            // A failed request keeps the earlier data, so the getters go on
                            // returning the last good values.
                            data = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public String getBrand() {
        return data == null ? "" : data.brand;
    }

    public JSONArray getPartners() {
        // Returns a fresh empty array when nothing is cached, but otherwise the cached array
        // itself, so a caller's changes to it change the cache.
        return data == null ? new JSONArray() : data.partners;
    }

    public static class OneKeyData implements JsonResponseHandler {
        private String brand;
        private JSONArray partners;

        @Override
        public boolean isSuccess(int stateCode, JSONObject json) {
            // Success needs both code 200 in the body and a result object; the stateCode argument
            // is not looked at.
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject data) {
            // optString gives an empty string when brand is missing.
            brand = data.optString("brand");
            partners = data.optJSONArray("partners");
            // A missing partners array becomes empty, so getPartners never yields null after a
            // success.
            if (partners == null) {
                partners = new JSONArray();
            }
        }
    }
}
