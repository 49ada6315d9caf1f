/*
 * Two static device probes. One reports whether a network is connected, using the SDK's context;
 * the other reports whether the screen counts as a tablet by the size class in its configuration.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Whether the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) Sdk.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A pad is a device whose screen size class is large or bigger.
     */
    public static boolean isPad(Context context) {
        // Keeps only the size bits of screenLayout. For example XLARGE (4) passes the >= LARGE (3)
        // test, while NORMAL (2) fails it.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
