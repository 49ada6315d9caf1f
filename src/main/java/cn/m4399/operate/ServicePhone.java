/*
 * Reads the phone from PayController's service config on every call, so it always reflects the
 * config loaded last.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The customer service phone of the service config.
 */
public class ServicePhone {

    /**
     * The number as the server writes it, e.g. "400-123-4567".
     */
    public static String getDisplayNumber() {
        return PayController.getInstance().getServiceConfig().phone;
    }

    /**
     * Opens the dialer with the number's digits.
     */
    public static void dial(AbsActivity activity) {
        // Keeps only digits and '+', so "400-123-4567" becomes "4001234567". ACTION_DIAL only
        // opens the dialer with the number filled in and places no call.
        String digits = getDisplayNumber().replaceAll("[^0-9+]", "");
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digits)));
    }
}
