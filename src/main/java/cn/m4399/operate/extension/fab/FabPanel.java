/*
 * Keeps one bottom bar per activity in a static map. Creating a panel registers it, and FabBall
 * finds it through of() when a drag starts. FabBall calls show and hide around the drag, tests the
 * drop point with contains, and calls drop to notify the listener.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.m4399.operate.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The close target: a bar at the bottom of the activity, shown while the ball is dragged. A ball
 * dropped on it is closed, and the listener hears it. The newest panel of an activity is the one
 * its ball finds.
 */
class FabPanel {
    private static final Map<Activity, FabPanel> PANELS = new WeakHashMap<>();

    interface Listener {
        /**
         * The ball was dropped on the panel.
         */
        void onBallDropped();
    }

    private final Activity activity;
    private final View bar;
    private Listener listener;

    FabPanel(Activity activity) {
        this.activity = activity;
        // Inflated with no parent, so the bar's layout params come from show rather than from the
        // layout's root.
        bar = LayoutInflater.from(activity).inflate(R.layout.m4399_ope_fab_panel, null);
        // A later panel made for the same activity replaces the earlier one here, so of() returns
        // only the newest.
        PANELS.put(activity, this);
    }

    static FabPanel of(Activity activity) {
        return PANELS.get(activity);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void show() {
        // The parent check makes repeated show and hide calls harmless: the bar is never added
        // twice or removed when absent.
        if (bar.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(bar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height(), Gravity.BOTTOM));
        }
    }

    void hide() {
        if (bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
    }

    /**
     * Whether a point in screen pixels is over the bar.
     */
    boolean contains(int x, int y) {
        Pair<Integer, Integer> screen = DisplayUtils.getScreenSize(activity);
        // Only y is tested, so any x over the bottom band counts. For example, screen height 1920
        // and bar height 200 give a band starting at y 1720.
        return y >= screen.second - height();
    }

    void drop() {
        if (listener != null) {
            listener.onBallDropped();
        }
    }

    private int height() {
        return activity.getResources().getDimensionPixelSize(R.dimen.m4399_ope_fab_panel_height);
    }
}
