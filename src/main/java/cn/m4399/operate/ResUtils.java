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

    public static String getString(int resId, Object... args) {
        return Sdk.getContext().getString(resId, args);
    }

    public static String string(int resId) {
        return getString(resId);
    }

    public static String format(int resId, Object... args) {
        return getString(resId, args);
    }

    public static String formatString(int resId, Object... args) {
        return getString(resId, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(Sdk.getContext(), resId);
    }

    public static int color(int resId) {
        return getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(Sdk.getContext(), resId);
    }

    public static Drawable drawable(int resId) {
        return getDrawable(resId);
    }

    /**
     * The dimension in pixels, truncated to an int.
     */
    public static int getDimension(int resId) {
        return (int) getResources().getDimension(resId);
    }

    /**
     * Dips to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }
}
