/*
 * launch asks PackageManager for the box's launch intent. When there is none, the box is not
 * installed and the installer opens the download page. Otherwise the intent starts, with the
 * coupon extra when an id is set.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Opens the game box app, at a coupon when an id is given. Without the app, the player is sent to
 * its download page instead.
 */
public class GameBoxLauncher {
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    static final String EXTRA_COUPON_ID = "coupon_id";

    private String couponId = "";

    public GameBoxLauncher withId(String couponId) {
        this.couponId = couponId;
        return this;
    }

    public void launch(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GAME_BOX_PACKAGE);
        if (intent == null) {
            new GameBoxInstaller().install(activity, false);
            return;
        }
        // An empty or null id adds no extra, so withId("") just opens the box.
        if (!TextUtils.isEmpty(couponId)) {
            intent.putExtra(EXTRA_COUPON_ID, couponId);
        }
        activity.startActivity(intent);
    }
}
