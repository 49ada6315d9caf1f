/*
 * Keeps one flag in Prefs that does not depend on the user: dock sets it, and CouponRecord reads
 * it to stop the move hint. Nothing here clears it.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.Prefs;

/**
 * Remembers that the user has docked the ball once, so the hint on moving it is no longer shown.
 */
class DockEvents {
    private static final String KEY_DOCKED = "key_fab_docked";

    static void onDocked() {
        Prefs.putBoolean(KEY_DOCKED, true);
    }

    static boolean hasDocked() {
        return Prefs.getBoolean(KEY_DOCKED, false);
    }
}
