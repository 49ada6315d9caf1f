/*
 * Every event carries the current user's uid, the device id and the game key along with its number
 * and data. PayHandlerBase, for one, sends event 140 with a JSON of order id, channel and stage.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Sends a numbered usage event to the server, with optional data (often a small JSON text), the
 * user and the game. The answer is not read.
 */
public class StatsReporter {
    private static final String STATS_URL = "https://api.example/openapiv2/stats.html";

    public static void report(int event) {
        // With no data, "data" is still sent, as an empty string.
        report(event, "");
    }

    public static void report(int event, String data) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient2.getInstance().url(STATS_URL)
                .param("event", String.valueOf(event))
                .param("data", data)
                .param("uid", provider.user().uid)
                .param("device", provider.getDeviceId())
                .param("game_key", provider.getConfig().gameKey)
                .execute();
    }
}
