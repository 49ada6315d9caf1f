/*
 * Stores per-user prompt state in Prefs under a key prefix plus the uid, which is read once when
 * the record is made. It keeps a comma-joined list of prompted ids and the time the notice was
 * last cleared. The move hint is left to DockEvents, whose flag does not depend on the user.
 */
package cn.m4399.operate.extension.fab;

import android.text.TextUtils;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.SdkProvider;

import java.util.Arrays;

/**
 * What the ball's prompts remember, per user and kept across starts: the message ids already
 * prompted, when the user last saw the ball's notice, and whether the hint on moving the ball is
 * still needed.
 */
class CouponRecord {
    private static final String KEY_PROMPTED = "key_fab_prompted_";
    private static final String KEY_CLEARED = "key_fab_prompt_cleared_";

    private final String uid = SdkProvider.getInstance().user().uid;

    boolean isPrompted(String id) {
        // Ids are matched exactly, so "1" does not match a stored "12"; an empty store splits into
        // one empty entry.
        return Arrays.asList(Prefs.get(KEY_PROMPTED + uid, "").split(",")).contains(id);
    }

    void markPrompted(String id) {
        if (!isPrompted(id)) {
            String ids = Prefs.get(KEY_PROMPTED + uid, "");
            // The isPrompted check keeps each id in the list at most once.
            Prefs.put(KEY_PROMPTED + uid, ids.isEmpty() ? id : ids + "," + id);
        }
    }

    /**
     * The user has seen the notice: a coupon that became ready before now is no longer prompted.
     */
    void clearPrompt() {
        Prefs.put(KEY_CLEARED + uid, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Whether a counted-down coupon has become ready since the user last saw the notice.
     */
    boolean shouldPromptCoupon() {
        long readyAt = SdkProvider.getInstance().getCoupon().readyAt();
        long cleared = Long.parseLong(Prefs.get(KEY_CLEARED + uid, "0"));
        // For example, readyAt 1000, cleared 900 and now 1200 give true; after clearPrompt at
        // 1300, cleared is 1300 > 1000, which gives false. A readyAt of 0 or less never prompts.
        return readyAt > 0 && readyAt <= System.currentTimeMillis() && cleared < readyAt;
    }

    /**
     * A server prompt's time is its end, in epoch seconds; one without a time does not end.
     */
    boolean isExpired(String time) {
        // For example, time "100" becomes 100000 ms and counts as expired once the clock reaches
        // that.
        return !TextUtils.isEmpty(time) && Long.parseLong(time) * 1000 <= System.currentTimeMillis();
    }

    /**
     * The hint on moving the ball shows until the user has docked it once.
     */
    boolean shouldShowCloseHint() {
        return !DockEvents.hasDocked();
    }
}
