/*
 * Static entry point and shared state for the purchase check. startCheck either reports OK at once
 * when checking is off, or opens CheckFragment in OperateActivity. In that case it keeps the
 * caller's callback in a static field, which the fragment fires after a verified purchase. The
 * other helpers build the intents the fragment sends to the game box: the paid-check request
 * answered under REQUEST_PAY, the login route and the game detail page. All of them use
 * gamePackage, which initGamePackage must set first.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;

public class CheckLauncher {
    /**
     * Values of the result extra returned for REQUEST_PAY; RESULT_NONE is used only locally and
     * means no answer is held.
     */
    final static int RESULT_LOGIN = 1;
    final static int RESULT_PURCHASE = 2;
    final static int RESULT_VERIFY = 3;
    final static int RESULT_RETRY = 4;
    final static int RESULT_NONE = -1;
    final static int REQUEST_PAY = 2;
    /**
     * Box versions are compared with these as strings by String.compareTo.
     */
    final static String MIN_BOX_VERSION = "3.8.1";
    final static String MIN_ORIENTATION_VERSION = "6.3.0.37";

    // Package name of the game to check
    static String gamePackage;
    static ResultCallback<Void> callback;

    public static void initGamePackage(Activity activity) {
        // A stored package name takes precedence; the calling activity's own package is the
        // default.
        gamePackage = Prefs.get("game_package_name_key", activity.getPackageName());
    }

    static void openLogin(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }

    public static boolean isEnabled() {
        // If initGamePackage was never called, gamePackage is null and the check is skipped as if
        // disabled.
        return gamePackage != null && SdkProvider.getInstance().getConfig().settings.enabled;
    }

    /**
     * Determine whether the game has been purchased
     * @param activity 当前调用的 Activity
     * @param callback 外部调用的回调类
     */
    public static void startCheck(Activity activity, ResultCallback<Void> callback) {
        if (isEnabled()) {
            // Only one callback is kept; a second startCheck before the first ends replaces it.
            CheckLauncher.callback = callback;
            AbsActivity.start(activity, OperateActivity.class)
                    .fragment(CheckFragment.class)
                    .start();
        } else {
            // Success if disabled.
            callback.onResult(AlResult.OK);
        }
    }

    static void requestPaidCheck(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        // The orientation extra is added only when the config is landscape and the box is at least
        // MIN_ORIENTATION_VERSION.
        boolean landscape = !OperateCenter.getInstance().getConfig().isPortrait()
                && ErrorReporter.getBoxVersion().compareTo(MIN_ORIENTATION_VERSION) >= 0;
        if (landscape) {
            intent.putExtra("orientation", 0);
        }
        // Starting from the fragment means its onActivityResult receives the answer under
        // REQUEST_PAY.
        fragment.startActivityForResult(intent, REQUEST_PAY);
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + CheckLauncher.gamePackage));
        context.startActivity(intent);
    }
}
