/*
 * Both methods post to one endpoint with the action, the current user's uid and state, and the
 * game key. The answer arrives as a FaceDetectResult holding raw JSON for the callback to read.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * The ball's user requests, named by action: "notice" (the newest message for the user, its
 * "id") when none is named, or "complaintList" (the "url" of the message list).
 */
public class FabRequest {
    private static final String FAB_URL = "https://api.example/openapiv2/fab.html";

    public void request(ResultCallback<FaceDetectResult> callback) {
        request("notice", callback);
    }

    public void request(String action, ResultCallback<FaceDetectResult> callback) {
        // The user and the config are read when the request is made, so the user held now is sent.
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient2.getInstance().url(FAB_URL)
                .param("action", action)
                .param("uid", provider.user().uid)
                .param("state", provider.user().state)
                .param("game_key", provider.getConfig().gameKey)
                .execute(FaceDetectResult.class, callback);
    }
}
