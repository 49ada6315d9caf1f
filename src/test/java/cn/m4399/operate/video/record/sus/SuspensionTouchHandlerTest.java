/*
 * Drives SuspensionTouchHandler with synthetic MotionEvents against a fake PositionHost that
 * records moves and clicks. The host's post delays each action by 16 ms on the main looper, so
 * snap animations advance only while the test idles that looper. A tap should produce one click at
 * the touch's offset inside the view. A drag should move the view by the finger's delta at once
 * and, after release, animate it sideways to the nearer screen edge.
 */
package cn.m4399.operate.video.record.sus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.m4399.operate.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuspensionTouchHandlerTest {
    /**
     * A 100 x 40 view on a 1000 x 600 screen.
     */
    private static class Host implements PositionHost {
        /**
         * Runs on Robolectric's paused main looper, so posted frames run only when the test calls
         * idle or idleFor.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<Integer> clicks = new ArrayList<>();
        int x;
        int y;

        Host(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        public int getWidth() {
            return 100;
        }

        public int getHeight() {
            return 40;
        }

        public int getPositionX() {
            return x;
        }

        public int getPositionY() {
            return y;
        }

        public int getScreenWidth() {
            return 1000;
        }

        public int getScreenHeight() {
            return 600;
        }

        public void moveBy(int dx, int dy) {
            x += dx;
            y += dy;
        }

        public void clickAt(int offsetX) {
            clicks.add(offsetX);
        }

        public boolean post(Runnable action) {
            // One frame later, as a view's animation frames.
            return handler.postDelayed(action, 16);
        }

        /**
         * Always reports success, whatever the handler actually removed.
         */
        public boolean removeCallbacks(Runnable action) {
            handler.removeCallbacks(action);
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static void touch(SuspensionTouchHandler handler, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        handler.onTouch(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapIsAClickAtItsPlaceInTheView() {
        Host host = new Host(200, 100);
        SuspensionTouchHandler handler = new SuspensionTouchHandler(host);
        touch(handler, MotionEvent.ACTION_DOWN, 230, 120);
        touch(handler, MotionEvent.ACTION_UP, 230, 120);
        // Events after the click are swallowed until the next down.
        touch(handler, MotionEvent.ACTION_UP, 230, 120);
        assertEquals(1, host.clicks.size());
        // A touch at x 230 on a view whose left side is at 200 gives an offset of 30.
        assertEquals(30, (int) host.clicks.get(0));
        // A tap leaves the view where it was.
        assertEquals(200, host.x);
    }

    @Test
    public void aDragMovesTheViewAndTheReleaseSnapsItToTheNearerEdge() {
        Host host = new Host(200, 100);
        SuspensionTouchHandler handler = new SuspensionTouchHandler(host);
        touch(handler, MotionEvent.ACTION_DOWN, 230, 120);
        touch(handler, MotionEvent.ACTION_MOVE, 260, 120);
        // A 30-pixel move from 230 to 260 moves the view from 200 to 230 immediately, before the
        // release.
        assertEquals(230, host.x);
        touch(handler, MotionEvent.ACTION_UP, 260, 120);
        // Two seconds of looper time lets the 16 ms frames run until the snap has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A drag that ends in a release is not counted as a click.
        assertEquals(0, host.clicks.size());
        // The left edge; a snap moves the view sideways only.
        assertEquals(0, host.x);
        assertEquals(100, host.y);

        // From the right half it goes to the right edge.
        host.x = 700;
        // Called directly, with no touch, to snap from the position set above.
        handler.snapToEdge();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // x 700 lies past the middle of the 1000-wide screen, so the view ends at 1000 - 100 =
        // 900, with its right side on the screen edge.
        assertEquals(1000 - 100, host.x);
        assertEquals(100, host.y);
    }
}
