/*
 * Fetches the label index once and keeps its "fallback_args" object in a static field. Later calls
 * are answered from memory without a request. A successful response fills the cache and is
 * forwarded as OK. A failed one is passed through unchanged and nothing is cached.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LabelIndexLoader {
    private static final String LABEL_INDEX_URL = "https://m.4399api.com/openapiv2/label-index.html";
    /**
     * Static and shared by all callers. It stays null until a successful response with a non-null
     * "fallback_args" arrives.
     */
    static JSONObject cachedLabels;

    public static void loadLabels(final ResultCallback<JSONObject> callback) {
        // A null cache triggers a new request. This includes the case where the last response had
        // no "fallback_args" object, and calls made before the first response arrives.
        if (null != cachedLabels) {
            callback.onResult(new AlResult<>(AlResult.OK, cachedLabels));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("device", getProvider().getDeviceId());
        params.put("key", "sdk_enter_default");
        HttpClient2.getInstance().url(LABEL_INDEX_URL)
                .params(params)
                .execute(LabelIndexResponse.class, new ResultCallback<LabelIndexResponse>() {
                    @Override
                    public void onResult(AlResult<LabelIndexResponse> result) {
                        if (result.success()) {
                            cachedLabels = result.data().fallbackArgs;
                            callback.onResult(new AlResult<JSONObject>(AlResult.OK, cachedLabels));
                        } else {
                            // The failed result is wrapped so its status and message reach the
                            // caller, and cachedLabels is left untouched.
                            callback.onResult(new AlResult<JSONObject>(result));
                        }
                    }
                });
    }

    private static SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    private static class LabelIndexResponse implements JsonResponseHandler {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // The response is accepted only when "code" is exactly 200 and "result" is present and
            // not JSON null.
            return json.optInt("code") == 200
                    && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // optJSONObject returns null when "fallback_args" is absent or not an object.
            this.fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
