/*
 * Sends the user, login state, device and game key, then reduces the reply to one flag. The
 * callback's AlResult keeps the server's code and message. Its success is true only when the call
 * succeeded and the JSON has notice set to true.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Asks whether the user has news behind the ball: success means the notice dot is to be lit.
 */
class FabStatusRequest {
    private static final String STATUS_URL = "https://api.example/openapiv2/fab-status.html";

    void request(final ResultCallback<Void> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient2.getInstance().url(STATUS_URL)
                .param("uid", provider.user().uid)
                .param("state", provider.user().state)
                .param("device", provider.getDeviceId())
                .param("game_key", provider.getConfig().gameKey)
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        // data is read only after success, and a missing notice reads as false
                        // through optBoolean.
                        boolean news = result.success() && result.data().json().optBoolean("notice");
                        callback.onResult(new AlResult<Void>(result.code(), news, result.message()));
                    }
                });
    }
}
