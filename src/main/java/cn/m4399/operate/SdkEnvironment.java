/*
 * init only writes a log line and keeps no state, so calling it more than once just logs again.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Notes the host the SDK runs in: the game's package and version, the Android level and the
 * device model.
 */
public class SdkEnvironment {

    /**
     * Writes one line about the host to the debug log. A null context (Options built without one)
     * logs nothing.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // If the lookup throws, versionName stays "" and the line is still written.
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // SDK_INT is an int and matches %d; the other values fill the %s slots.
        Logger.info("Environment: app=%s %s, android=%d, model=%s, sdk=%s",
                packageName, versionName, Build.VERSION.SDK_INT, Build.MODEL, Sdk.getVersion());
    }
}
