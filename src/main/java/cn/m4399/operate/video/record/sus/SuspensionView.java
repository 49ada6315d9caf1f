/*
 * Builds the floating recording control as a horizontal row of three labels: a timer, save and
 * stop. Clicks arrive through handleClick as an x offset, which is matched against each visible
 * label's bounds. The click either toggles collapse and expand or reports an action through the
 * callback. A ticker refreshes the timer once a second while the view is attached and until a
 * cut-mode save freezes it. post is redirected to the animation frame, so position updates that a
 * touch handler posts run once per frame.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoStorage;

/**
 * The recording control: a timer with the recording's time and, while expanded, a save and a stop
 * button. asWindow() makes the window that floats it over the game.
 * <p>
 * A control made expanded belongs to a cut recording (one that keeps only its last seconds): its
 * save keeps the last chosen seconds (ACTION_SAVED with the video file), then turns into restart
 * (ACTION_RESTART). Otherwise save asks whether to keep the recording (ACTION_SAVE_CONFIRM with
 * its time). Stop quits the recording (ACTION_STOP), dropping its file ("true") only while no
 * stored video or draft holds it ("false").
 */
public class SuspensionView extends LinearLayout {
    final Config config;
    /**
     * Fixed by the constructor's third argument. That argument does not set the expanded field,
     * which starts false.
     */
    final boolean cutMode;
    private final TextView timerView;
    private final TextView saveView;
    private final TextView stopView;
    /**
     * elapsedRealtime is monotonic, so the timer is unaffected by changes to the wall clock. The
     * timer counts from construction, not from attachment.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private boolean expanded;
    private boolean saved;

    /**
     * Reposts itself every second. It is stopped by removeCallbacks on a cut-mode save and on
     * detach.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            timerView.setText(elapsedText());
            postDelayed(this, 1000);
        }
    };

    public SuspensionView(Context context, Config config, boolean expanded) {
        // config is assigned before the labels are built because addLabel reads its sizes.
        super(context);
        this.config = config;
        this.cutMode = expanded;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.m4399_record_sus_bg);
        // The add order gives the left-to-right layout of timer, save and stop, which hits()
        // matches against each label's left and right bounds.
        timerView = addLabel(elapsedText(), R.color.m4399_record_sus_text);
        saveView = addLabel(getResources().getString(R.string.m4399_record_suspension_save),
                R.color.m4399_record_sus_save);
        stopView = addLabel(getResources().getString(R.string.m4399_record_suspension_stop),
                R.color.m4399_record_sus_stop);
    }

    private TextView addLabel(CharSequence text, int colorRes) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getResources().getColor(colorRes, null));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSize);
        label.setGravity(Gravity.CENTER);
        // config values are in dp and converted to pixels here. The default padding of 10 gives 10
        // dp on each side.
        int padding = ResUtils.dip2px(config.padding);
        label.setPadding(padding, 0, padding, 0);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, ResUtils.dip2px(config.height)));
        return label;
    }

    private String elapsedText() {
        // Milliseconds since construction; for example, 65000 after 65 seconds, formatted by the
        // storage.
        return RecordManager.getInstance().storage.formatDuration(SystemClock.elapsedRealtime() - startTime);
    }

    /**
     * The window that shows a control like this one over the game.
     */
    SuspensionWindow asWindow() {
        // A new control with the same config and mode, not this instance.
        return new SuspensionWindow(getContext(), config, cutMode);
    }

    void expand() {
        expanded = true;
        saveView.setVisibility(VISIBLE);
        stopView.setVisibility(VISIBLE);
    }

    /**
     * The timer alone.
     */
    void collapse() {
        expanded = false;
        saveView.setVisibility(GONE);
        stopView.setVisibility(GONE);
    }

    /**
     * A click at offsetX from the left edge: a collapsed control expands, the timer collapses it,
     * and the buttons answer their action through the callback (code: the action, message: its
     * argument).
     */
    void handleClick(int offsetX, ResultCallback<Void> callback) {
        if (!expanded) {
            expand();
            return;
        }
        // Only the timer, save and stop are tested. A click between or outside them does nothing.
        if (hits(timerView, offsetX)) {
            collapse();
        } else if (hits(saveView, offsetX)) {
            if (!cutMode) {
                // The message carries the current time text, for the confirmation to show.
                callback.onResult(new AlResult<Void>(SuspensionManager.ACTION_SAVE_CONFIRM, true, elapsedText()));
            } else if (!saved) {
                // The first cut-mode save freezes the timer and turns the button into restart, so
                // the next press takes the else branch and reports ACTION_RESTART.
                saved = true;
                removeCallbacks(ticker);
                saveView.setText(R.string.m4399_record_suspension_restart);
                callback.onResult(new AlResult<Void>(SuspensionManager.ACTION_SAVED, true,
                        RecordManager.getInstance().storage.getOrCreateVideoFile(false)));
            } else {
                callback.onResult(new AlResult<Void>(SuspensionManager.ACTION_RESTART, true, ""));
            }
        } else if (hits(stopView, offsetX)) {
            VideoStorage storage = RecordManager.getInstance().storage;
            // true when no stored record refers to the current video file, telling the receiver
            // whether the file may be dropped.
            boolean unsaved = storage.findRecord(storage.getOrCreateVideoFile(false)) == null;
            callback.onResult(new AlResult<Void>(SuspensionManager.ACTION_STOP, true, String.valueOf(unsaved)));
        }
    }

    private static boolean hits(View view, int x) {
        // The span is half-open. For example, with a timer spanning 0 to 120, x = 120 belongs to
        // the next label, not the timer. A GONE label never matches.
        return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight();
    }

    /**
     * Posts run on the next animation frame, so a snap that reposts itself each frame follows the
     * frame clock.
     */
    @Override
    public boolean post(Runnable action) {
        // Always reports true, whatever postOnAnimation does.
        postOnAnimation(action);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Once saved, the ticker is not restarted, so a re-attached control keeps showing the
        // frozen time.
        if (!saved) {
            postDelayed(ticker, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticker so it does not keep reposting on a detached view.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    /**
     * How the control looks; sizes in dp, text in sp.
     */
    public static class Config {
        /**
         * Defaults: 13 sp text, 36 dp row height and 10 dp side padding for each label.
         */
        public float textSize = 13;
        public float height = 36;
        public float padding = 10;
    }
}
