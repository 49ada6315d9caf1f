/*
 * send builds one request with the game key, device id, SDK version, Android level and model, and
 * fires it with execute() and no callback, so a failed send goes unnoticed.
 */
package cn.m4399.operate;

import android.os.Build;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Sends the init stats: which game, SDK and device started. The answer is not read.
 */
public class StatReporter {
    private static final String STAT_URL = "https://api.example/openapiv2/stat-init.html";

    public void send() {
        SdkProvider provider = SdkProvider.getInstance();
        // gameKey is read from the provider's config, so that config must exist before send.
        HttpClient2.getInstance().url(STAT_URL)
                .param("game_key", provider.getConfig().gameKey)
                .param("device", provider.getDeviceId())
                .param("sdk_version", SdkProvider.getVersion())
                .param("os_version", String.valueOf(AndroidBuild.SDK_INT))
                .param("model", Build.MODEL)
                .execute();
    }
}
