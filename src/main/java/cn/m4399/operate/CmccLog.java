/*
 * Logging switch that is off by default; messages reach Android's log only after setDebug(true),
 * tagged with a fixed prefix.
 */
package cn.m4399.operate;

import android.util.Log;

public class CmccLog {
    private static final CmccLog instance = new CmccLog();
    private static boolean debugEnabled = false;

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            // Appending "" turns a null message into the text "null" instead of handing null to
            // Log.
            Log.d("CMCC-SDK:" + tag, msg + "");
        }
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e("CMCC-SDK:" + tag, msg + "");
        }
    }
}
