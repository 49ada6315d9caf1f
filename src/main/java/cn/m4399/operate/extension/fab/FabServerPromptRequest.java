/*
 * Sends a single request with the user id, device id and game key. The parsed FaceDetectResult, or
 * the failure, goes straight to the caller's callback.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Fetches the server's prompt for the ball: title, content, url, enterUc (open the url in the
 * user center) and time (its end, epoch seconds). No prompt is a failure.
 */
class FabServerPromptRequest {
    private static final String PROMPT_URL = "https://api.example/openapiv2/fab-prompt.html";

    void request(ResultCallback<FaceDetectResult> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        // Nothing is cached; each call reads the current user and config and sends a new request.
        HttpClient2.getInstance().url(PROMPT_URL)
                .param("uid", provider.user().uid)
                .param("device", provider.getDeviceId())
                .param("game_key", provider.getConfig().gameKey)
                .execute(FaceDetectResult.class, callback);
    }
}
