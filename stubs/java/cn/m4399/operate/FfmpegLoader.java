// A plain stand-in for the loader of the ffmpeg engine (no served package does its work here); see VideoCutter.
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * Loads the engine that cuts videos and tells the callback when it is ready. The stand-in engine
 * (VideoCutter) ships with the SDK, so load() answers OK at once.
 */
public class FfmpegLoader {
    private final Activity activity;
    private final ResultCallback<Void> callback;
    private ProgressDialog progress;

    public FfmpegLoader(Activity activity, ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void load() {
        callback.onResult(new AlResult<Void>(AlResult.OK));
    }

    public void showProgress() {
        if (progress == null) {
            progress = ProgressDialog.show(activity, R.string.m4399_record_engine_loading);
        }
    }

    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
