/*
 * Keeps the account names in one comma-joined preference string, most recent first.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.Prefs;

/**
 * The names of the accounts that signed in on this device, latest first, comma-separated. The
 * login page offers them.
 */
class AccountNames {
    private static final String KEY_NAMES = "key_account_names";

    static String getNames() {
        return Prefs.get(KEY_NAMES, "");
    }

    /**
     * Moves the name to the front.
     */
    static void add(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The new name leads and the old list follows without empty pieces or the name itself:
        // adding "b" to "a,b,c" stores "b,a,c".
        StringBuilder names = new StringBuilder(name);
        for (String old : getNames().split(",")) {
            if (!old.isEmpty() && !old.equals(name)) {
                names.append(',').append(old);
            }
        }
        Prefs.put(KEY_NAMES, names.toString());
    }
}
