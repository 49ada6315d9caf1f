/*
 * Copies the Build values into constants when the class loads, and compares the level with API 21.
 */
package cn.m4399.operate;

import android.os.Build;

/**
 * The device's Android level and model.
 */
public class AndroidBuild {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String model = Build.MODEL;

    /**
     * Android 5.0 (API 21) and up.
     */
    public static boolean isSupported() {
        return SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
