/*
 * Thin static wrappers over Sdk.getContext(), which must be set before any call; nothing is
 * cached.
 */
package cn.m4399.operate;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Reads the SDK's resources through the app context that Sdk.Options set.
 */
public class ResUtils {

    public static Resources getResources() {
        return Sdk.getContext().getResources();
    }

    public static String getString(int resId) {
        return Sdk.getContext().getString(resId);
    }

    public static String format(int resId, Object... args) {
        return Sdk.getContext().getString(resId, args);
    }

    public static int color(int resId) {
        return ContextCompat.getColor(Sdk.getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(Sdk.getContext(), resId);
    }

    /**
     * The dimension in pixels, truncated to an int.
     */
    public static int getDimension(int resId) {
        // Truncation, not rounding: 10.7 px becomes 10.
        return (int) getResources().getDimension(resId);
    }

    /**
     * Dips to pixels, rounded to the nearest pixel.
     */
    public static int dip2px(float dp) {
        // Adding 0.5 before the cast rounds halves up, e.g. 3 dp at density 1.5 is 4.5 + 0.5 = 5
        // px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
