/*
 * Registers one default-network callback that only logs availability changes.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import cn.m4399.operate.Logger;

/**
 * Watches the default network and logs when it becomes available or is lost.
 */
public class NetworkMonitor {

    /**
     * A null context (Sdk.init before any Options got one) registers nothing.
     */
    public static void init(Context context) {
        // The context serves only to reach ConnectivityManager.
        if (context == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Nothing here unregisters the callback, and each call with a context adds another;
        // registerDefaultNetworkCallback needs API level 24.
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.info("Network available: %s", network);
            }

            @Override
            public void onLost(Network network) {
                Logger.info("Network lost: %s", network);
            }
        });
    }
}
