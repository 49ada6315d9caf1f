/*
 * A floating ball view on the activity's decor view, driven by a small touch state machine. DOWN
 * records the start point. A MOVE beyond the touch slop begins a drag and shows the activity's
 * FabPanel. UP then either clicks or ends the drag. While dragging, positions are only reported to
 * the Listener. endDrag then snaps the ball to a side, tucks it half off screen, or hides it when
 * it was dropped on the panel. The screen size is cached and re-read on construction, attach and
 * refresh.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.m4399.operate.R;

/**
 * The ball: a view on the activity's decor view. A tap is a click; a drag moves it (when movable)
 * and ends snapped to the nearer side, or tucked half past the side it was pushed over, or closed
 * when dropped on the FabPanel. Positions go through the listener, which moves the ball back with
 * onPositionChanged. An untouchable ball lets touches through to the game.
 */
@SuppressLint("ViewConstructor")
class FabBall extends FrameLayout {

    interface Listener {
        void onPositionChanged(int xPos, int yPos);

        void onDragEnd(boolean closing);

        /**
         * The ball was clicked.
         */
        void onBallClicked();

        void onScreenChanged(int width, int height);

        /**
         * The ball was (re)attached at its start place.
         */
        void onReset();

        void updatePosition();
    }

    private final Activity activity;
    private final int startSide;
    private final int size;
    private final View notice;
    private final int touchSlop;
    private Listener listener;
    /**
     * Changed only by onPositionChanged; drag clamping, snapping and the drop test all read these.
     */
    private int ballX;
    private int ballY;
    private int screenWidth;
    private int screenHeight;
    private boolean movable = true;
    private boolean touchable = true;

    /**
     * Raw screen point of the touch-down and the ball's position at that moment; drag positions
     * are offsets from them.
     */
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragging;
    private FabPanel panel;

    FabBall(Activity activity, int position, int logoStyle) {
        super(activity);
        this.activity = activity;
        this.startSide = position;
        this.size = getResources().getDimensionPixelSize(R.dimen.m4399_ope_fab_ball_size);
        // Movement under the system touch slop counts as a tap, not a drag.
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        LayoutInflater.from(activity).inflate(R.layout.m4399_ope_fab_ball, this, true);
        findViewById(R.id.m4399_ope_id_tv_fab_logo).setBackgroundResource(logoStyle == 1
                ? R.drawable.m4399_ope_fab_logo_alt : R.drawable.m4399_ope_fab_logo);
        notice = findViewById(R.id.m4399_ope_id_v_fab_notice);
        readScreen();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Adds the ball to the decor view at its start place: its side, a quarter down the screen.
     */
    void attach() {
        // addView on a view that already has a parent throws, so a second attach does nothing.
        if (isAttached()) {
            return;
        }
        readScreen();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(size, size));
        // Placed directly, not through the listener. For example, side 1 on a 1080x1920 screen
        // with a 120 px ball starts at (960, 480); any other side starts at x 0.
        onPositionChanged(startSide == 1 ? screenWidth - size : 0, screenHeight / 4);
        if (listener != null) {
            listener.onReset();
        }
    }

    void detach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    boolean isAttached() {
        return getParent() != null;
    }

    void show() {
        setVisibility(VISIBLE);
        bringToFront();
        if (listener != null) {
            listener.updatePosition();
        }
    }

    /**
     * Takes in a changed screen size: the listener hears it and the ball is kept on screen.
     */
    void refresh() {
        int width = screenWidth;
        int height = screenHeight;
        readScreen();
        // Only a real size change moves the ball. An x below half the new width snaps to 0,
        // otherwise to the right edge, and y is clamped so the ball stays fully on screen.
        if ((width != screenWidth || height != screenHeight) && listener != null) {
            listener.onScreenChanged(screenWidth, screenHeight);
            listener.onPositionChanged(ballX < screenWidth / 2 ? 0 : screenWidth - size,
                    Math.min(ballY, screenHeight - size));
        }
    }

    void onPositionChanged(int xPos, int yPos) {
        ballX = xPos;
        ballY = yPos;
        setX(xPos);
        setY(yPos);
    }

    int getBallX() {
        return ballX;
    }

    int getBallY() {
        return ballY;
    }

    int size() {
        return size;
    }

    /**
     * A hidden ball is tucked at its side, half see-through.
     */
    void setHidden(boolean hidden) {
        setAlpha(hidden ? 0.5f : 1f);
    }

    void setMovable(boolean movable) {
        this.movable = movable;
    }

    void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    void setNoticeVisible(boolean visible) {
        notice.setVisibility(visible ? VISIBLE : GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch fall through to the views beneath, such as the game.
        if (!touchable || listener == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = ballX;
                startY = ballY;
                dragging = false;
                // Claiming DOWN is what makes the following MOVE and UP events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag begins once, the first time the finger passes the slop. A ball that
                // cannot move never drags, so its gesture always ends as a click on UP.
                if (!dragging && movable && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // The panel is looked up on each drag; if the activity has none, the drag
                    // still works but cannot close the ball.
                    panel = FabPanel.of(activity);
                    if (panel != null) {
                        panel.show();
                    }
                }
                if (dragging) {
                    // x may go half a ball past either edge, while y stays fully on screen. For
                    // example, width 1080, size 120, startX 960 and dx 200 clamp to 1020.
                    int x = (int) Math.max(-size / 2f, Math.min(startX + dx, screenWidth - size / 2f));
                    int y = (int) Math.max(0, Math.min(startY + dy, screenHeight - size));
                    listener.onPositionChanged(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    endDrag();
                } else {
                    listener.onBallClicked();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                }
                return true;
            default:
                return true;
        }
    }

    private void endDrag() {
        dragging = false;
        // Closing is judged from the ball's centre at the last position set through
        // onPositionChanged.
        boolean closing = panel != null && panel.contains(ballX + size / 2, ballY + size / 2);
        if (panel != null) {
            panel.hide();
        }
        if (closing) {
            // The ball is hidden rather than detached; the panel's listener decides what closing
            // means.
            setVisibility(GONE);
            panel.drop();
        } else {
            // A ball left partly off screen is tucked: it goes half past the nearer side and turns
            // half see-through. With width 1080 and size 120, x 1000 has its centre at 1060, so it
            // tucks to 1020; an untucked x 300 has its centre at 360, so it snaps to 0.
            boolean tucked = ballX < 0 || ballX > screenWidth - size;
            int x;
            if (ballX + size / 2 < screenWidth / 2) {
                x = tucked ? -size / 2 : 0;
            } else {
                x = tucked ? screenWidth - size / 2 : screenWidth - size;
            }
            listener.onPositionChanged(x, ballY);
            setHidden(tucked);
        }
        // The listener hears the end after the final position is set, and updatePosition runs in
        // both outcomes.
        listener.onDragEnd(closing);
        listener.updatePosition();
    }

    private void readScreen() {
        Pair<Integer, Integer> screen = DisplayUtils.getScreenSize(activity);
        screenWidth = screen.first;
        screenHeight = screen.second;
    }
}
