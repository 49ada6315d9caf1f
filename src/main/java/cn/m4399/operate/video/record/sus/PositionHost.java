/*
 * Abstracts the floating view for SuspensionTouchHandler, so the handler can read positions and
 * sizes, move the view by deltas, forward clicks and schedule its own steps on the view without
 * knowing the concrete view class.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * A floating view that SuspensionTouchHandler drags, snaps to an edge and clicks: its place on the
 * screen, its size, the screen's size, and the view's own posting of runnables.
 */
interface PositionHost {
    Context getContext();

    int getWidth();

    int getHeight();

    int getPositionX();

    int getPositionY();

    int getScreenWidth();

    int getScreenHeight();

    /**
     * Relative: the handler passes the change since its last step, not a new place.
     */
    void moveBy(int dx, int dy);

    /**
     * A click at this many pixels from the view's left edge.
     */
    void clickAt(int offsetX);

    /**
     * Lets the handler schedule and cancel repeated steps, such as a snap that reposts itself, on
     * the view's own queue.
     */
    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);
}
