/*
 * Singleton that coordinates screen recording: it holds the recording state (idle, waiting resume,
 * background, cutting), the video storage and a main-thread handler, and drives RecordService with
 * numbered actions. start shows the permission guide and registers a LifecycleWatcher once.
 * pauseRecording, stop and cutAndSave react to the state that the watcher and the menus change.
 * Cutting keeps only the last selected seconds of a recording and runs later on the main handler
 * through CutTask.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.AndroidBuild;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class RecordManager {
    public static final int STATE_IDLE = 1;
    static final int STATE_WAITING_RESUME = 2;
    public static final int STATE_BACKGROUND = 3;
    public static final int STATE_CUTTING = 4;

    private static final RecordManager INSTANCE = new RecordManager();
    /**
     * All delayed work, including the duration read and the cut, runs on the main thread through
     * this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VideoStorage storage = new VideoStorage();
    /**
     * Starts idle; start acts only from STATE_IDLE or STATE_CUTTING unless reset is passed.
     */
    int state = STATE_IDLE;

    /**
     * Set by start; true makes pauseRecording cut and save, and makes a resume wait for
     * LifecycleWatcher's dynamic load.
     */
    boolean dynamicLoad;
    /**
     * Null until start registers one; stop clears it in the background state, so a later start
     * registers a new one.
     */
    private ActivityLifecycleAdapter lifecycleWatcher;

    private RecordManager() {
        // Private
    }

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    synchronized public int getState() {
        return state;
    }

    public boolean isSupported() {
        // Lollipop is API 21; below it start does nothing.
        return AndroidBuild.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void startRecording(final Activity activity) {
        // The same Intent is sent twice, first with action 1 and then with the extra replaced by
        // action 2.
        SuspensionManager.getInstance().show(true);
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.KEY_ACTION, 1);
        RecordService.startAction(activity, intent);

        intent.putExtra(RecordService.KEY_ACTION, 2);
        RecordService.startAction(activity, intent);
    }

    final void resumeService(final Activity activity) {
        // Runs 10 ms later on the main thread; it shows the suspension with the current
        // dynamicLoad and sends action 2.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(dynamicLoad);
                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra(RecordService.KEY_ACTION, 2);
                RecordService.startAction(activity, intent);
            }
        }, 10);
    }

    public void pauseRecording(final Activity activity) {
        // Only STATE_BACKGROUND saves anything; the suspension is closed afterwards in every
        // state.
        switch (state) {
            case RecordManager.STATE_BACKGROUND:
                // 动态加载时先裁剪保存，再发送动作 4
                if (dynamicLoad) {
                    cutAndSave(activity, storage.getOrCreateVideoFile(false));
                    // Action 4 is sent 200 ms later, after cutAndSave has already sent action 3
                    // and queued its 100 ms duration read.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, RecordService.class);
                            intent.putExtra(RecordService.KEY_ACTION, 4);
                            RecordService.startAction(activity, intent);
                        }
                    }, 200);
                } else {
                    // Without dynamic load the recording is stopped but its file is kept.
                    stop(activity, false);
                }
                Toaster.show(R.string.m4399_record_suspension_interrupt_save);
                break;
            default:
                break;
        }
        SuspensionManager.getInstance().close();
    }

    public void publish(final Activity activity) {
        // The menu opens only if the storage check on the video directory passes.
        new StorageChecker().check(activity, storage.ensureVideoDir(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    RecordMenu.showMenu(activity);
                }
            }
        });
    }

    public void showPublishDialog(Activity activity, String path, ResultCallback<Void> callback) {
        PublishDialog.showDialog(activity, path, callback);
    }

    public void markSaved(String path) {
        storage.generateThumbnail(path, 1);
    }

    public boolean shouldShowHelp() {
        // Reads the help flag without clearing it.
        return HelpDialog.checkFirstEnter(false);
    }

    public void start(final Activity activity, boolean dynamicLoad, boolean reset) {
        if (!isSupported()) {
            return;
        }
        // reset forces a return to STATE_IDLE, so the guide shows even from STATE_BACKGROUND or
        // STATE_WAITING_RESUME.
        if (reset) {
            state = STATE_IDLE;
        }
        // Other states, such as a recording in the background started without reset, are left
        // alone.
        if (state == STATE_IDLE || state == STATE_CUTTING) {
            this.dynamicLoad = dynamicLoad;
            // 显示权限引导
            new PermissionGuide().showGuide(activity);
            if (lifecycleWatcher == null) {
                registerLifecycle(activity);
            }
        }
    }

    public void stop(Activity activity, boolean untreatedRecord) {
        // 删除未处理的视频
        if (untreatedRecord) {
            FileUtils.delete(storage.getOrCreateVideoFile(false));
        }
        // Unregistering and stopping the service happen only in STATE_BACKGROUND; the file
        // deletion above runs in any state.
        if (state == STATE_BACKGROUND) {
            if (lifecycleWatcher != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleWatcher);
                lifecycleWatcher = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    public void cutAndSave(Activity activity, final String path) {
        // Set before the service is told to act, so a pause that LifecycleWatcher sees from here
        // on returns the state to idle.
        state = STATE_CUTTING;
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.KEY_ACTION, 3);
        RecordService.startAction(activity, intent);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                long duration;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // 精度只有毫秒级别
                    String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    duration = Long.parseLong(value);
                } catch (Exception e) {
                    e.printStackTrace();
                    duration = 0;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A file that cannot be read, or a missing duration (parseLong fails on null),
                // ends here with no stats, no cut and no thumbnail.
                if (duration <= 0) {
                    return;
                }

                final JSONObject json = new JSONObject();
                try {
                    json.put("duration", String.valueOf(duration));
                    StatsReporter.report(74, String.valueOf(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Settings give seconds and the file gives milliseconds. Example: a 95000 ms file
                // with 30 s selected gives 30000, so the cut starts at 65000 and keeps the last
                // 30000 ms.
                long selectedDuration = RecordSettings.getSelectedDuration() * 1000L;
                if (duration > selectedDuration) {
                    // 裁剪
                    cutVideo(path, duration - selectedDuration, selectedDuration);
                } else {
                    // 还没录到设置的录制时长
                    storage.generateThumbnail(path, 0);
                }

                try {
                    // Reuses the same JSON with duration now set to the saved length: 30000 in the
                    // example above, or the full duration when no cut was needed.
                    json.put("duration", duration > selectedDuration ? String.valueOf(selectedDuration)
                            : String.valueOf(duration));
                    StatsReporter.report(75, String.valueOf(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public void postDelayed(Runnable runnable, long duration) {
        mainHandler.postDelayed(runnable, duration);
    }

    private void registerLifecycle(Activity activity) {
        lifecycleWatcher = new LifecycleWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleWatcher);
    }

    private void cutVideo(String path, long start, long duration) {
        String newVideoPath = storage.buildVideoPath();
        // The cut runs 1000 ms later on the main handler and writes to a fresh path; CutCallback
        // removes the source on success.
        postDelayed(new CutTask(this, path, start, duration, newVideoPath), 1000);
    }
}
