/*
 * A receiver bound to one CheckFragment. Each broadcast it is registered for makes the fragment
 * refresh its status while the fragment is attached. openNetworkSettings() opens the system's
 * wireless settings from any context.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the check page when the network or the installed packages change (the game box may
 * have been installed, upgraded or removed).
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive after the fragment is detached, and refreshing then is skipped.
        if (fragment.isAdded()) {
            fragment.refreshStatus();
        }
    }

    /**
     * Opens the system's network settings.
     */
    static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // An activity launched from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
