/*
 * Owns the floating ball's views for one activity: ball, panel, edge dock and prompt bubble are
 * built in the constructor, and show creates a new tracker on each attach. The controller drives
 * it through show, showPrompt, hideBall, restoreBall and destroy, and gets ball clicks back
 * through its PopWindow.Listener. It also puts a proxy on the activity window's callback so every
 * touch on the game reaches the controller before the game. Four fields form a timer that measures
 * how long the user center stays open after a ball click and reports it when closed.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AndroidBuild;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.SdkProvider;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class FabWindow implements FabLifecycle, FabPanel.Listener, FabBall.Listener {

    private FabBall ball;
    private FabPanel panel;
    private EdgeDock edgeDock;
    private FabTracker tracker;
    /**
     * Start of the current timed span, set on a ball click; totalPaused holds spans folded in by
     * resumed updateTiming calls.
     */
    private long pauseStart;              // 显示开始时间
    private long totalPaused;

    private PopWindow.Listener listener;
    private PromptView promptView;
    /**
     * timing is armed by markTiming and disarmed after a report; paused is set by markPaused and
     * cleared only by a resumed updateTiming.
     */
    private boolean timing;
    private boolean paused;

    /**
     * If the activity is not alive every view field stays null, and show and isActive then treat
     * the window as inactive.
     */
    FabWindow(PopWindow.Config config) {
        Activity activity = config.activity;
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        panel = new FabPanel(activity);

        ball = FabBallBuilder.from(activity).position(config.position).
                logoStyle(config.logoStyle).build();
        edgeDock = new EdgeDock(activity);

        promptView = new PromptView(activity);
        TouchForwarder.wrap(activity.getWindow());
    }

    /**
     * Wraps a game window's callback once: every touch goes to the controller's onTouch, then to
     * the game as before.
     */
    private static class TouchForwarder implements InvocationHandler {
        private final Window.Callback game;

        private TouchForwarder(Window.Callback game) {
            this.game = game;
        }

        /**
         * Skips a callback already wrapped by a TouchForwarder, so several windows built on one
         * activity never chain proxies.
         */
        static void wrap(Window window) {
            Window.Callback game = window.getCallback();
            if (Proxy.isProxyClass(game.getClass()) && Proxy.getInvocationHandler(game) instanceof TouchForwarder) {
                return;
            }
            window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class}, new TouchForwarder(game)));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only dispatchTouchEvent is observed; its result and every other method still come
            // from the original callback.
            if ("dispatchTouchEvent".equals(method.getName())) {
                SdkProvider.getInstance().getFabController().onTouch((MotionEvent) args[0]);
            }
            try {
                return method.invoke(game, args);
            } catch (InvocationTargetException e) {
                // Rethrows the game callback's own exception instead of the reflection wrapper.
                throw e.getCause();
            }
        }
    }

    @Override
    public void updatePosition() {
        int x = ball.getBallX();
        int y = ball.getBallY();
        // The bubble is placed from the ball's top-left corner and size.
        promptView.place(x, y, ball.size());
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(ball.getBallX(), ball.getBallY());
    }

    /**
     * Reports whether the edge dock is docked; false for a window built on an activity that was
     * not alive.
     */
    boolean isDragging() {
        return edgeDock != null && edgeDock.isDocked();
    }

    boolean isBallShowing() {
        return isActive() && ball.getVisibility() == View.VISIBLE;
    }

    public void markPaused() {
        paused = true;
    }

    /**
     * Marks the ball hidden, clears its visibility through hideBall(false), attaches it, then
     * makes the views visible again with the tracker stopped.
     */
    void restoreBall() {
        if (ball != null) {
            ball.setHidden(true);
            hideBall(false);
            ball.attach();
            showViews();
        }
    }

    void showViews() {
        if (ball != null) {
            ball.setVisibility(View.VISIBLE);
            ball.show();
            ball.refresh();
            if (tracker != null) tracker.stop();
        }
        if (promptView != null) {
            promptView.setVisibility(View.VISIBLE);
        }
    }

    void setBallTouchable(boolean touchable) {
        if (ball != null) {
            ball.setTouchable(touchable);
        }
    }

    void markTiming() {
        timing = true;
    }

    @Override
    public void destroy() {
        updateTiming(false, false);
        if (ball != null) {
            ball.setMovable(false);
            if (ball.isAttached()) {
                ball.setHidden(false);
            }
            ball.detach();
        }
        if (edgeDock != null) edgeDock.stop();
        if (promptView != null) promptView.dismiss();
        if (panel != null) panel.hide();
        if (tracker != null) tracker.stop();
        StatsReporter.report(130);
    }

    @Override
    public void dismiss(Activity activity) {
        this.destroy();
    }

    @Override
    public void show() {
        // Repeated calls are no-ops while the ball is attached. Each new attach starts a fresh
        // tracker. A window built on an activity that was not alive has no ball to show.
        if (ball == null || ball.isAttached()) {
            return;
        }
        ball.attach();
        panel.setListener(this);
        ball.setListener(this);
        ball.show();

        tracker = new FabTracker();
        tracker.start(SdkProvider.getInstance().getActivity());
    }

    @Override
    public boolean isActive() {
        return ball != null && ball.isAttached();
    }

    @Override
    public void onPositionChanged(int xPos, int yPos) {
        promptView.onPositionChanged(xPos, yPos);
        ball.onPositionChanged(xPos, yPos);
        edgeDock.onPosition(xPos, yPos);
    }

    @Override
    public void showPrompt(PopWindow.Prompt prompt) {
        showPrompt(prompt, null);
    }

    @Override
    public void showPrompt(PopWindow.Prompt prompt, PopWindow.Callback callback) {
        if (!isActive()) return;
        promptView.show(prompt, callback);
        updatePosition();
    }

    @Override
    public void hidePrompt() {
        promptView.hide();
    }

    @Override
    public void setListener(PopWindow.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onBallDropped() {
        SdkProvider.getInstance().getFabSwitch().setEnabled(false);
        ball.setHidden(false);
    }

    @Override
    public void setBallEnabled(boolean enabled) {
        if (!isActive()) return;
        ball.setNoticeVisible(enabled);
    }

    @Override
    public void onBallClicked() {
        if (listener != null) {
            updateTiming(true, false);
            listener.onFabClicked();
        }
    }

    /**
     * start true records the click time. With start false nothing happens unless markTiming armed
     * the timer. Example: click at 1000, markPaused, a resumed call at 5000 adds 4000 to
     * totalPaused and restarts at 5000; a closing call at 6000 then reports 4000 + 1000 = 5000 and
     * clears the timer. Event 72 follows only when nothing was folded in and paused is clear.
     */
    public void updateTiming(boolean start, boolean resume) {
        if (start) {
            pauseStart = System.currentTimeMillis();
        } else {
            if (timing) {
                long currentTime = System.currentTimeMillis();
                if (resume && paused) {
                    totalPaused = totalPaused + currentTime - pauseStart;
                    pauseStart = System.currentTimeMillis();
                    paused = false;
                } else {
                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("duration", String.valueOf(totalPaused + currentTime - pauseStart));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StatsReporter.report(73, extra.toString());
                    if (!paused && totalPaused <= 0) {
                        StatsReporter.report(72);
                    }
                    totalPaused = 0;
                    timing = false;
                }
            }
        }
    }

    /**
     * The ball is made movable while hidden. Only a delayed restore marks it hidden and resets the
     * tracker, if show has made one.
     */
    void hideBall(boolean delayRestore) {
        if (ball != null) {
            ball.setVisibility(View.GONE);
            if (delayRestore) {
                ball.setHidden(true);
            }
            ball.setMovable(true);
            if (delayRestore && tracker != null) {
                tracker.reset();
            }
        }
        if (promptView != null) {
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (tracker != null) {
            tracker.stop();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The tracker is reset only when the ball is not attached, and exists only once show ran.
        if (!isActive() && tracker != null) {
            tracker.reset();
        }
    }

    @Override
    public void onDragEnd(boolean closing) {
        edgeDock.dock();
        if (edgeDock.isDocked()) {
            if (!closing) {
                DockEvents.onDocked();
            }
        }

        StatsReporter.report(1);
    }

    @Override
    public void onScreenChanged(int width, int height) {
        this.promptView.dismiss();
        this.edgeDock.reset();
        this.edgeDock.onScreen(width, height);
    }

    @Override
    public void onReset() {}

    /**
     * Any touch makes the ball touchable again. On ACTION_DOWN a tap on the ball is recorded when
     * the raw point falls inside the ball square widened by a third of its size on the left and
     * top; a ball at 0,0 counts as unplaced. Example: ball at 100,200 with size 90 accepts x
     * strictly between 70 and 190 and y strictly between 170 and 290.
     */
    void onTouch(MotionEvent event) {
        setBallTouchable(true);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            Pair<Integer, Integer> position = getBallPosition();
            int ballX = position.first == null ? 0 : position.first;
            int ballY = position.second == null ? 0 : position.second;
            if (ballX == 0 && ballY == 0) {
                return;
            }

            int ballSize = ball.size();
            String model = AndroidBuild.model;

            int extraRight = 0;
            // When notch compatibility is off and the model is one of those listed, the right edge
            // of the tap area is widened by the absolute value of ballX.
            if (!OperateCenter.getInstance().getConfig().compatNotch()
                    && (model.equals("SM-G9730") || model.equals("ANE-TL00") || model.equals("V2199A") || model.contains("YAL-AL"))) {
                extraRight = Math.abs(ballX);
            }

            int margin = ballSize / 3;
            if (x > ballX - margin && x < ballX + ballSize + extraRight &&
                    y > ballY - margin && y < ballY + ballSize) {
                SdkProvider.getInstance().getFabSwitch().recordBallTap();
            }
        }
    }
}
