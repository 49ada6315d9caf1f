/*
 * Runs a single delayed task on the main looper. reset cancels any pending restore and schedules a
 * new one 30 seconds out. stop only cancels it, and start only records the activity that the
 * restore checks.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.provider.SdkProvider;

import java.lang.ref.WeakReference;

/**
 * Times how long the ball stays out of sight after a hide that asked for a delayed restore: each
 * reset() starts the time again, and when RESTORE_DELAY passes the ball comes back (the end of
 * the ASSIST_HIDE_DIALOG hide). stop() ends the timing, as when the ball is visible again.
 */
class FabTracker {
    static final long RESTORE_DELAY = 30_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable restore = new Runnable() {
        @Override
        public void run() {
            // The restore runs only when ActivityUtils.isAlive accepts the recorded activity,
            // which is null until start is called or after it has been collected.
            if (ActivityUtils.isAlive(activity.get())) {
                SdkProvider.getInstance().getFabController()
                        .onShowEnd(FabController.ShowSource.ASSIST_HIDE_DIALOG);
            }
        }
    };
    private WeakReference<Activity> activity = new WeakReference<>(null);

    void start(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    void reset() {
        handler.removeCallbacks(restore);
        handler.postDelayed(restore, RESTORE_DELAY);
    }

    void stop() {
        handler.removeCallbacks(restore);
    }
}
