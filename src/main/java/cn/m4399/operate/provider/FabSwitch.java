/*
 * Holds one uid's floating ball on/off flag and counts quick taps while the flag is off. The third
 * tap in a row, each within TAP_WINDOW ms of the one before, turns the flag on and asks the
 * provider's FabController to show the ball.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.extension.fab.FabController;

/**
 * The session's floating ball settings: the uid the ball serves, and whether the ball is on. The
 * user turns it off by dropping the ball on the close bar; three taps in a row where the ball
 * was, within TAP_WINDOW each, turn it on again and bring it back.
 */
public class FabSwitch {
    static final long TAP_WINDOW = 2000;
    private static final int TAPS_TO_RESTORE = 3;

    public final String uid;
    public boolean enabled = true;
    private int taps;
    private long lastTap;

    public FabSwitch(String uid) {
        this.uid = uid;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Any change of the flag restarts the tap count, so every off period needs three fresh
        // taps.
        taps = 0;
    }

    public void recordBallTap() {
        if (enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastTap starts at 0, so the first tap counts as 1. Taps at 0, 1500 and 3000 ms reach 3;
        // a gap of 2500 ms starts over at 1.
        taps = now - lastTap <= TAP_WINDOW ? taps + 1 : 1;
        lastTap = now;
        if (taps >= TAPS_TO_RESTORE) {
            setEnabled(true);
            // The ball comes back the way it does when an overlay that hid it ends.
            SdkProvider.getInstance().getFabController().onShowEnd(FabController.ShowSource.RECORD);
        }
    }
}
