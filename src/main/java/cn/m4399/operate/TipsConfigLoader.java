/*
 * Fetches a tips config (edit text, share text and a share time) from a fixed endpoint using the
 * device id. The first successful result is cached in a static field, and later requests are
 * answered from that cache.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import org.json.JSONObject;

public class TipsConfigLoader {
    private static final String labelIndexUrl = "https://m.exampleapi.example/openapiv2/label-index.html";
    private static TipsConfig cachedTips;

    public static void fetchTips(final ResultCallback<TipsConfig> cb) {
        // Each call made before the first response arrives goes to the network, and failures are
        // not cached, so the next call retries.
        if (cachedTips == null) {
            HttpClient2.getInstance().url(labelIndexUrl)
                    .param("device", SdkProvider.getInstance().getDeviceId())
                    .param("key", "sdk_msg_screencap")
                    .execute(TipsConfig.class, new ResultCallback<TipsConfig>() {
                        @Override
                        public void onResult(AlResult<TipsConfig> result) {
                            if (result.success()) {
                                // The callback runs before the cache is filled, so a fetchTips
                                // call made from inside it sends another request.
                                cb.onResult(result);
                                cachedTips = result.data();
                            } else {
                                cb.onResult(new AlResult<>(AlResult.BAD));
                            }
                        }
                    });
        } else {
            // A cache hit is answered synchronously, on the calling thread.
            cb.onResult(new AlResult<>(AlResult.OK, cachedTips));
        }
    }

    public static class TipsConfig implements JsonResponseHandler {
        public String editTips;
        public String shareTips;
        public int shareTime;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Success needs 200 in the "code" field and a "result" key present.
            return new JsonChecker().expect(200, "code").requireKey("result").check(body);
        }

        @Override
        public void parse(JSONObject body) {
            // Missing keys yield empty strings and 0, following org.json's opt methods.
            editTips = body.optString("video_edit_tips");
            shareTips = body.optString("video_share_tips");
            shareTime = body.optInt("video_share_time");
        }
    }
}
