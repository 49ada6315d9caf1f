/*
 * Prepares the game package and then starts the purchase check with the caller's callback, in that
 * order.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;

import cn.m4399.operate.ResultCallback;

/**
 * The tablet flavor of init: the purchase check. The callback hears the check's end (at once when
 * the loaded config does not enable it).
 */
public class PadFlavor {

    public static void start(Activity activity, ResultCallback<Void> callback) {
        CheckLauncher.initGamePackage(activity);
        CheckLauncher.startCheck(activity, callback);
    }
}
