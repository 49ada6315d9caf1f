/*
 * Static helpers over one private SharedPreferences file, fetched on every call from
 * Sdk.getContext(), so that context must be set before any call. Writes use apply(), which updates
 * the in-memory values at once and saves to disk in the background.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store: one SharedPreferences file in the app context.
 */
public class Prefs {
    private static final String FILE_NAME = "m4399_operate_prefs";

    private static SharedPreferences prefs() {
        return Sdk.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key stored with another type makes these getters throw ClassCastException.
     */
    public static String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
