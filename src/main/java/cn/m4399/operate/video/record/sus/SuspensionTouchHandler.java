/*
 * Turns raw touch events from a PositionHost into drags, clicks and edge snaps. A press records
 * its start point and stops any running snap. Moves past the system touch slop drag the host by
 * the delta from the previous event. A release snaps the host to the nearest side edge if the
 * gesture was dragged or lasted past 500 ms; otherwise it reports a click at the press x relative
 * to the host. EdgeSnapper drives the snap with a Scroller, reposting itself on the host until the
 * scroll ends and applying only per-frame deltas through moveBy.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.AndroidBuild;
import cn.m4399.operate.NotchUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;

/**
 *
 * Handles drag & click events of floating window, do snap if released  by user.
 *
 */

class SuspensionTouchHandler {

    /**
     * Static and reassigned by every constructor, so all handlers share the value from the most
     * recent host's context.
     */
    private static int slopThreshold;

    private final PositionHost view;
    private final EdgeSnapper snapper;
    /**
     * Press point, kept for the slop distance and the click offset.
     */
    private int downX;
    private int downY;
    /**
     * Previous event point; moves are applied relative to it, not to the press point.
     */
    private int lastX;
    private int lastY;
    /**
     * Set once a release is reported as a click; later events in the gesture return early until
     * the next press clears it.
     */
    private boolean clickHandled;
    // For click event detect
    private long downTime;
    private boolean longPress;
    // Whether the view was dragged during this gesture
    private boolean dragged;

    /**
     * Ctor with a View that need Snapped to edges.
     */
    SuspensionTouchHandler(PositionHost view) {
        this.view = view;
        this.snapper = new EdgeSnapper(view);
        slopThreshold = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stop edge snapping if touch on it.
            snapper.stopScroll();
            // Retrieve the coordinates while pressed.
            downX = lastX = (int) event.getRawX();
            downY = lastY = (int) event.getRawY();

            clickHandled = false;
            downTime = System.currentTimeMillis();
            longPress = false;
            dragged = false;
        }

        // Ignore the rest of the gesture once it was handled as a click
        if (clickHandled) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A move more than 500 ms after the press marks the gesture as long, so the release
            // snaps instead of clicking even if the host never moved.
            if (System.currentTimeMillis() - downTime > 500) {
                longPress = true;
            }
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int dx = x - lastX;
            int dy = y - lastY;
            lastX = x;
            lastY = y;
            // Distance is the larger axis offset from the press point; for a press at (100, 200)
            // and a move to (104, 215), it is 15, which is compared against the slop.
            int distance = Math.max(Math.abs(x - downX), Math.abs(y - downY));
            // Should drag
            if (distance > slopThreshold && !isOutOfBounds()) {
                view.moveBy(dx, dy);
                dragged = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (longPress || dragged) {
                snapToEdge();
            } else {
                // An offset is subtracted from the click position in landscape when notch
                // compatibility is off and the device has a notch. Two device models are handled
                // by name: one always takes the notch height, and one doubles whatever offset was
                // found.
                String model = AndroidBuild.model;
                int notchOffset = 0;
                if (!OperateCenter.getInstance().getConfig().isPortrait()
                        && !OperateCenter.getInstance().getConfig().compatNotch()
                        && NotchUtils.hasNotch()) {
                    notchOffset = NotchUtils.getNotchHeight(view.getContext());
                }
                if ("vivo Y85A".equals(model)) {
                    notchOffset = NotchUtils.getNotchHeight(view.getContext());
                }
                if ("SM-G8870".equals(model)) {
                    notchOffset *= 2;
                }
                // Handle as a click at the touch position inside the view.
                view.clickAt(downX - view.getPositionX() - notchOffset);
                clickHandled = true;
            }
        }
        return true;
    }

    void snapToEdge() {
        snapper.startScroll();
    }

    void stopSnap() {
        snapper.cancelScroll();
    }

    private boolean isOutOfBounds() {
        int leftX = view.getPositionX();
        int topY = view.getPositionY();
        // The right bound lets the host extend half its width past the screen edge: with screen
        // width 1080 and host width 200, x up to 980 counts as inside; y must stay within the
        // screen height.
        return leftX < 0 || leftX > (view.getScreenWidth() - view.getWidth()) + view.getWidth() / 2
                || topY < 0 || topY > view.getScreenHeight() - view.getHeight();
    }

    private static class EdgeSnapper implements Runnable {

        private static final int MIN_SCROLL_DURATION = 100;

        private final Scroller scroller;
        private final PositionHost view;

        private boolean scrolling;
        private int lastScrollX;
        private int lastScrollY;

        EdgeSnapper(PositionHost view) {
            this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
            this.view = view;
        }

        /**
         * Scroller coordinates are only a base here; run applies the difference between frames, so
         * the host moves by exactly the requested dx from wherever it is.
         */
        void startScroll() {
            int x = view.getPositionX();
            if (!scrolling) {
                scrolling = true;
            }
            // Any scroll in progress is halted, and its pending frame removed, before the new one
            // starts.
            stopScroll();

            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
            int startX = ResUtils.dip2px(portrait ? 12.0f : 46.0f);
            int startY = ResUtils.dip2px(portrait ? 41.0f : 21.0f);

            // Hosts left of the screen middle scroll by -x to reach x = 0. Duration grows by 250
            // ms per 800 px with a 100 ms floor, so x = 400 takes 125 ms and x = 200 takes 100 ms.
            if (x < view.getScreenWidth() / 2) {
                // Set longer duration for longer distance
                scroller.startScroll(startX, startY,
                        -x, 0,
                        Math.max((int) ((Math.abs(x) * 1.0f / 800.0f) * 250), MIN_SCROLL_DURATION));
            } else {
                // Hosts on the right scroll until their right side meets the screen edge; with
                // screen width 1080, host width 200 and x 700, the offset is 180.
                int offset = view.getScreenWidth() - view.getWidth() - x;
                scroller.startScroll(0, startY,
                        offset, 0,
                        Math.max((int) ((Math.abs(offset) * 1.0f / 800f) * 250), MIN_SCROLL_DURATION));
            }
            // Posting queues the first frame, which runs after the last-scroll values below are
            // set.
            view.post(this);
            lastScrollX = scroller.getStartX();
            lastScrollY = scroller.getStartY();
        }

        void stopScroll() {
            scroller.forceFinished(true);
            view.removeCallbacks(this);
        }

        void cancelScroll() {
            stopScroll();
            scrolling = false;
        }

        @Override
        public void run() {
            // Each frame moves the host by the change since the previous frame and reposts itself
            // until the Scroller reports the scroll finished.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                view.moveBy(x - lastScrollX, y - lastScrollY);
                view.post(this);
                lastScrollX = x;
                lastScrollY = y;
            } else {
                view.removeCallbacks(this);
            }
        }
    }
}
