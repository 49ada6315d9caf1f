/*
 * Watches activity lifecycle events for RecordManager and moves its recording state: a pause while
 * cutting returns to idle, a pause in the background state pauses recording, and a resume of the
 * watched activity while waiting resumes the service, after a dynamic load when one is needed.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.video.record.sus.SuspensionManager;

class LifecycleWatcher extends ActivityLifecycleAdapter {
    final RecordManager manager;
    final Activity activity;
    /**
     * True while a dynamic load is in flight; LoadCallback clears it, so repeated resumes start
     * only one load.
     */
    boolean loading;

    LifecycleWatcher(RecordManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (manager.state == RecordManager.STATE_CUTTING) {
            SuspensionManager.getInstance().close();
            manager.state = RecordManager.STATE_IDLE;
        }

        if (manager.state == RecordManager.STATE_BACKGROUND) {
            manager.pauseRecording(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (manager.state == RecordManager.STATE_WAITING_RESUME && activity.equals(this.activity)) {
            if (manager.dynamicLoad) {
                if (!loading) {
                    loading = true;
                    new FfmpegDynamicLoadHelper(this.activity).observe(new LoadCallback(this));
                }
            } else {
                manager.resumeService(this.activity);
            }
        }
    }
}
