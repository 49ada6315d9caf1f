/*
 * Detects a display cutout and measures its depth, choosing the method by API level. Android 10
 * and up ask the default display through DisplayManager, Android 9 reads a framework string
 * resource, and earlier versions report none. getNotchHeight falls back to the status bar height
 * whenever no cutout is reported, including on screens with no notch, so it returns a non-zero
 * value without hasNotch being true.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;

/**
 * Notch (display cutout) checks through the platform's own description of the screen. Vendor
 * notches from before Android 9 are not seen; callers handle such models by name.
 */
public class NotchUtils {

    /**
     * From Android 10 the default display reports its cutout. On Android 9 the framework's
     * built-in cutout config is read: a non-empty one means a notch.
     */
    public static boolean hasNotch() {
        Context context = Sdk.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getCutout(context) != null;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when the framework has no such resource, and the id check
            // treats that as no notch.
            int id = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            return id != 0 && !TextUtils.isEmpty(res.getString(id));
        }
        return false;
    }

    /**
     * The cutout's depth in pixels, taken as its largest safe inset. Where the display reports no
     * cutout, the status bar height stands for it, as notches are as tall as the status bar.
     */
    public static int getNotchHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = getCutout(context);
            if (cutout != null) {
                // Takes the largest of the four insets, so the result holds in any orientation.
                // For example top 80 and the other sides 0 give 80, and a landscape left inset of
                // 90 gives 90.
                return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                        Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
            }
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the framework has no status bar dimension.
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    private static DisplayCutout getCutout(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Display.getCutout exists only from Android 10, and both callers check for that level
        // before coming here.
        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        return display == null ? null : display.getCutout();
    }
}
