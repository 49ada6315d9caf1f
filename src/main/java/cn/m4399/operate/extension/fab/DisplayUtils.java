/*
 * Reads the default display's pixel size; the ball code uses it to place, clamp and dock the ball.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * The full size of the default display in pixels, as (width, height) in the current
     * orientation, system bars included.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics exists from API 17; earlier devices fall back to getMetrics, which leaves
        // out the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return new Pair<>(dm.widthPixels, dm.heightPixels);
    }
}
