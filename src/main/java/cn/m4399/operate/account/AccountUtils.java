/*
 * Static helpers that read a session update's AlResult and reset the floating ball's settings when
 * the account changes.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.provider.FabSwitch;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;

/**
 * Reading a session update's outcome, and resetting what belongs to the previous account.
 */
public class AccountUtils {

    public static boolean hasError(AlResult<AccountInfo> result) {
        return !result.success();
    }

    public static boolean needsReset(AlResult<AccountInfo> result) {
        // Reads data(), so it is meant for results that hasError has already passed.
        return result.data().accountChanged;
    }

    /**
     * The ball's settings start afresh for the session's user.
     */
    public static void reset() {
        SdkProvider.Session session = SdkProvider.getInstance().getSession();
        // The switch is rebuilt from the session user's uid, so the previous account's settings
        // are not carried over.
        session.fab = new FabSwitch(session.user.uid);
    }
}
