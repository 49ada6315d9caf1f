/*
 * Tracks the ball's latest x and the screen width. dock turns them into a docked flag, which then
 * holds until the next dock, reset or stop.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.util.Pair;

import cn.m4399.operate.R;

/**
 * Follows the ball's place and tells whether it rests docked: tucked half past a side of the
 * screen. dock() judges the last place reported; reset() forgets it.
 */
class EdgeDock {
    private final int ballSize;
    private int width;
    private int lastX;
    private boolean docked;

    EdgeDock(Activity activity) {
        ballSize = activity.getResources().getDimensionPixelSize(R.dimen.m4399_ope_fab_ball_size);
        Pair<Integer, Integer> screen = DisplayUtils.getScreenSize(activity);
        onScreen(screen.first, screen.second);
    }

    void onScreen(int width, int height) {
        this.width = width;
    }

    void onPosition(int x, int y) {
        lastX = x;
    }

    void dock() {
        // Docked means past either edge. With width 1080 and ballSize 120, x -60 or x 1020 is
        // docked and x 960 is not. The height is never used.
        docked = lastX < 0 || lastX > width - ballSize;
    }

    boolean isDocked() {
        return docked;
    }

    void reset() {
        lastX = 0;
        docked = false;
    }

    /**
     * The ball is gone: nothing is docked any more.
     */
    void stop() {
        docked = false;
    }
}
