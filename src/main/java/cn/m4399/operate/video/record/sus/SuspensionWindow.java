/*
 * A SuspensionView hosted directly in the WindowManager, acting as the PositionHost that
 * SuspensionTouchHandler drags and snaps. It keeps its own x and y and mirrors them into the
 * window layout params, clamping y to the screen. It pushes a layout update only when the params
 * changed. show attaches the view once and starts an edge snap on every call, and hide detaches
 * it; clicks are resolved by the parent view's handleClick and forwarded to the listener as action
 * code and id.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.WindowParamsFactory;
import cn.m4399.operate.extension.fab.DisplayUtils;
import cn.m4399.operate.support.AlResult;

/** Suspension in ways of floating window. */
class SuspensionWindow extends SuspensionView implements PositionHost {
    /**
     * Built in the field initializer, which runs after the parent constructor, so the touch
     * handler reads this view's context already set.
     */
    private final SuspensionTouchHandler touchHandler = new SuspensionTouchHandler(this);

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;

    private int x;
    private int y;
    /**
     * Params last sent to the window manager, used to skip redundant layout updates.
     */
    private int lastSyncedX;
    private int lastSyncedY;

    private int screenWidth;
    private int screenHeight;

    private SuspensionListener listener;

    // Whether is currently attached to the window.
    private boolean attached;

    /** Initialize suspension window. */
    SuspensionWindow(Context context, Config config, boolean expanded) {
        super(context, config, expanded);
        layoutParams = WindowParamsFactory.create();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager, the screen size stays zero and the initial expand or collapse
        // is skipped.
        if (windowManager == null) {
            return;
        }
        Pair<Integer, Integer> size = DisplayUtils.getScreenSize(context);
        this.screenWidth = size.first;
        this.screenHeight = size.second;

        if (expanded) {
            expand();
        } else {
            collapse();
        }
    }

    @Override
    public int getPositionX() {
        return x;
    }

    @Override
    public int getPositionY() {
        return y;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    void show() {
        if (!attached) {
            attached = true;
            // The attached flag guards against adding the same view twice.
            windowManager.addView(this, layoutParams);
        }
        touchHandler.snapToEdge();
    }

    void hide() {
        if (attached) {
            touchHandler.stopSnap();
            attached = false;
            try {
                // Removal errors are printed and ignored, and attached is cleared before the call,
                // so the window counts as hidden either way.
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isShowing() {
        return attached;
    }

    void setListener(SuspensionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        listener.onTouched();
        return touchHandler.onTouch(event);
    }

    private void updatePosition(int x, int y) {
        WindowManager.LayoutParams lp = layoutParams;
        lp.x = this.x = x;
        lp.y = this.y = y;

        // Only y is clamped, to the range 0 to screenHeight minus the view height: with screen
        // height 1920 and view height 120, y 1900 becomes 1800; x is stored as given.
        int minY = 0;
        if (y < minY) {
            this.y = 0;
        } else if (y > screenHeight - this.getHeight()) {
            this.y = screenHeight - this.getHeight();
        }
        lp.y = this.y;
    }

    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) {
            return;
        }
        // x and y are advanced before the call and may then be pulled back by the clamp.
        updatePosition(x += dx, y += dy);
        if (lastSyncedX != layoutParams.x || lastSyncedY != layoutParams.y) {
            lastSyncedX = layoutParams.x;
            lastSyncedY = layoutParams.y;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clickAt(final int offsetX) {
        handleClick(offsetX, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (listener != null) {
                    // The result code becomes the action and the message becomes the id that
                    // SuspensionManager.onAction reads.
                    listener.onAction(result.code(), result.message());
                }
            }
        });
    }

    public interface SuspensionListener {
        void onAction(int action, String id);

        void onTouched();
    }
}
