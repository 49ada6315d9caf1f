/*
 * Tells whether an activity can still be worked with.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;

public class ActivityUtils {

    /**
     * An activity is alive when it exists and is neither finishing nor destroyed.
     */
    public static boolean isAlive(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17. Below that level, an activity that is not finishing
        // counts as alive.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }
}
