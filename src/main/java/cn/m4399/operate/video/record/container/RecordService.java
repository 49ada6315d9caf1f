/*
 * Holds the screen-capture session as a foreground service, and each start command carries one
 * action. Action 1 stores the projection and registers a stop callback. Action 2 builds a
 * MediaRecorder sized to the screen and points a mirroring virtual display at its surface, and
 * action 3 stops and releases both. stopSelf leads to onDestroy, which also stops the projection.
 * The projection outlives single recordings, so actions 2 and 3 may alternate on one grant;
 * recorder and display are non-null only while a recording runs.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import cn.m4399.operate.AndroidBuild;
import cn.m4399.operate.R;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.io.File;
import java.io.IOException;

/**
 * Records the screen: a MediaProjection mirrors the screen into a MediaRecorder that writes the
 * current video file. RecordManager drives it with the action in KEY_ACTION:
 * 1 takes the capture grant (KEY_RESULT_CODE and KEY_RESULT_DATA, as PermissionFragment got them;
 * without them the projection it already holds is kept) and runs in the foreground;
 * 2 starts recording into a new file, and the manager's state becomes STATE_BACKGROUND;
 * 3 ends the recording so that the file is complete; 4 stops the service.
 * Stopping the service ends the recording and the projection, and the state becomes STATE_IDLE.
 */
public class RecordService extends Service {
    /**
     * Intent extra keys read by onStartCommand and prepare; PermissionFragment fills them.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    static final String KEY_RESULT_CODE = "RecordService.KEY_RESULT_CODE";
    static final String KEY_RESULT_DATA = "RecordService.KEY_RESULT_DATA";
    private static final String CHANNEL_ID = "m4399_record";
    private static final int NOTIFICATION_ID = 4399;
    /**
     * Room left on the volume when the file may grow no more; the recording is then saved.
     */
    private static final long RESERVED_BYTES = 50L * 1024 * 1024;
    /**
     * SuspensionManager's action for a recording that had to stop and was saved.
     */
    private static final int ACTION_INTERRUPT_SAVE = 5;

    /**
     * Kept across recordings until onDestroy or a new grant from action 1.
     */
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;

    /**
     * Sends one action; the game's activity is in front, so a plain start is allowed.
     */
    static void startAction(Activity activity, Intent intent) {
        activity.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, or with an unknown one, does nothing and leaves the service
        // running.
        int action = intent.getIntExtra(KEY_ACTION, 0);
        switch (action) {
            case 1:
                prepare(intent);
                break;
            case 2:
                startRecording();
                break;
            case 3:
                finishRecording();
                break;
            case 4:
                stopSelf();
                break;
            default:
                break;
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The recorder and display are released before the projection they draw from is stopped.
        finishRecording();
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        stopForeground(true);
        RecordManager.getInstance().state = RecordManager.STATE_IDLE;
        super.onDestroy();
    }

    private void prepare(Intent intent) {
        // From Android 10 a projection may only be taken by a service in the foreground.
        startInForeground();
        Intent grant = intent.getParcelableExtra(KEY_RESULT_DATA);
        if (grant != null) {
            MediaProjectionManager manager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(
                    intent.getIntExtra(KEY_RESULT_CODE, Activity.RESULT_CANCELED), grant);
        }
        if (projection != null) {
            // The user may end the capture from the system; the service then ends too.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopSelf();
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (AndroidBuild.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.m4399_record_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.m4399_record_permission_video)
                .setContentTitle(getString(R.string.m4399_record_notification_text))
                .build();
        // From Android 10 the foreground type must name media projection.
        if (AndroidBuild.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void startRecording() {
        // With no projection, or a recording already running, the action is ignored and the state
        // is unchanged.
        if (projection == null || recorder != null) {
            return;
        }
        final String path = RecordManager.getInstance().storage.getOrCreateVideoFile(true);
        // Without a file nothing is recorded and the state stays as it was.
        if (path == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int width = metrics.widthPixels / 2 * 2;
        int height = metrics.heightPixels / 2 * 2;
        // Sound needs both the switch and the permission; otherwise the file has video only.
        boolean voice = RecordSettings.isVoiceSwitchOn() && checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        // MediaRecorder requires this order: sources, then output format, then file, size and
        // encoders, then prepare.
        recorder = new MediaRecorder();
        if (voice) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(path);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Three bits per pixel per second: 1080 x 2400 gives 7,776,000 bps.
        recorder.setVideoEncodingBitRate(width * height * 3);
        recorder.setVideoFrameRate(30);
        if (voice) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Leaves RESERVED_BYTES free: with 2 GiB usable the limit is 2 GiB minus 50 MiB; with less
        // than 50 MiB the limit is 1 byte, so it is reached at once.
        recorder.setMaxFileSize(Math.max(new File(path).getParentFile().getUsableSpace() - RESERVED_BYTES, 1));
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    // SuspensionManager is called on the main thread with the path of the file
                    // that reached its limit.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            SuspensionManager.getInstance().onAction(ACTION_INTERRUPT_SAVE, path);
                        }
                    });
                }
            }
        });
        try {
            // On failure the recorder is dropped so a later action 2 can try again; no display is
            // made and the state is unchanged.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return;
        }
        // Made only after prepare, since the recorder's input surface exists only then; the flag
        // mirrors the screen's content into it.
        display = projection.createVirtualDisplay("m4399_record", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
        // Set only once recording has really started.
        RecordManager.getInstance().state = RecordManager.STATE_BACKGROUND;
    }

    private void finishRecording() {
        if (recorder != null) {
            try {
                // stop writes the file's ending, so the file is complete only after it.
                recorder.stop();
            } catch (RuntimeException e) {
                // Nothing was recorded yet: the file stays empty.
                e.printStackTrace();
            }
            // Released whether or not stop succeeded, and nulled so action 2 can start anew.
            recorder.release();
            recorder = null;
        }
        // Released after the recorder, and nulled so the next recording makes a fresh display.
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
