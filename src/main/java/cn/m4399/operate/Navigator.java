/*
 * Routes between SDK windows and the game. A close request goes out as a broadcast kept to the
 * app's own package, and every window registered with actionFilter receives it. open and attach
 * check SdkProvider's current user to choose between the user center, the login flow and the
 * floating ball.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkProvider;

/**
 * Moves between the SDK's windows and the game. Every SDK window that can be closed from afar
 * listens to actionFilter(); close() broadcasts to all of them.
 */
public class Navigator {
    static final String ACTION_CLOSE = "cn.m4399.operate.action.CLOSE_WINDOWS";

    public static IntentFilter actionFilter() {
        return new IntentFilter(ACTION_CLOSE);
    }

    /**
     * Closes every SDK window that listens.
     */
    public static void close(Context context) {
        // setPackage keeps the broadcast inside this app's package, so receivers in other apps
        // never get the close action.
        context.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(context.getPackageName()));
    }

    /**
     * Opens the SDK's entry over the activity: the user center for a signed-in user, the login
     * for nobody.
     */
    public static void open(Activity activity) {
        if (SdkProvider.getInstance().user().isValid()) {
            SdkProvider.getInstance().getFabController().openUserCenter();
        } else {
            AccountManager.login(activity);
        }
    }

    /**
     * Puts the signed-in user's ball on the activity the game now shows.
     */
    public static void attach(Activity activity) {
        // With no valid user nothing is attached, so the ball appears only after sign-in.
        if (SdkProvider.getInstance().user().isValid()) {
            SdkProvider.getInstance().getFabController().attachActivity(activity);
        }
    }
}
