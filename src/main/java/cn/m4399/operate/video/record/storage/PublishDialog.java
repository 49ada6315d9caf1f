/*
 * Shows a share dialog for one recorded video, with a thumbnail and three share channels.
 * showDialog keeps the path in a static field and looks up its stored record, which may not exist
 * yet. On a channel tap, shareWhenReady starts thumbnail generation (which saves a record) when
 * there is none, then after 500 ms reloads the record and continues. The game-store path fetches a
 * tips config to enforce a minimum length, then hands the cover, video and thumbnail to
 * GameCenterShare, as file paths or as content URIs. The other two channels send an ACTION_SEND
 * intent to a fixed activity.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.AndroidBuild;
import cn.m4399.operate.ClassListAdapter;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxInstaller;
import cn.m4399.operate.GameCenterShare;
import cn.m4399.operate.NetworkUtils;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.TipsConfigLoader;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.Utils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.ShareChannelHolder.ShareChannelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PublishDialog extends ActionDialog {

    /**
     * Minimum game-center version for the game-store channel, checked against
     * ErrorReporter.getBoxVersion() with String.compareTo.
     */
    private static final String MIN_GAME_STORE_VERSION = "6.7.0";
    /**
     * On Android 11 and later, shareVideo also requires this game-center version before it passes
     * content URIs.
     */
    private static final String MIN_SHARE_FILE_VERSION = "6.8.0";
    private static final String QQ_ACTIVITY_CLASS = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_ACTIVITY_CLASS = "com.tencent.mm.ui.tools.ShareImgUI";
    /**
     * Static, so it is shared by every dialog. The latest showDialog() call sets it, and initView()
     * and the share steps read it later.
     */
    private static String videoPath;
    /**
     * This is the wrapper built in showDialog, so reporting success through it can also delete the
     * record's database row.
     */
    private final ResultCallback<Void> callback;
    /**
     * Null when no record existed for videoPath at open time; the delayed step in shareWhenReady
     * fills it in.
     */
    private VideoRecord record;
    /**
     * Set once this dialog has started thumbnail generation. It stops a second generation from
     * starting, tells the delayed step to reload the record, and is cleared when the game store
     * rejects the video and its row is removed.
     */
    private boolean savePending;

    /**
     * Shows the share dialog for a recorded video.
     *
     * @param activity     The parent activity
     * @param videoPath    The path of the video file
     * @param callback     The action callback
     */
    public static void showDialog(final Activity activity, String videoPath, final ResultCallback<Void> callback) {
        // Must be set before the dialog is built, because initView and shareWhenReady read the
        // static field instead of a parameter.
        PublishDialog.videoPath = videoPath;
        final VideoRecord video = getRecordManager()
                .storage
                .findRecord(videoPath);
        // Captured before the dialog exists. When video is null, isNew is true and short-circuits
        // the check, so video.type is never read on null.
        final boolean isNew = video == null;

        PublishDialog dlg = new PublishDialog(activity,
                video,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // The caller hears the result before the row is deleted.
                        callback.onResult(result);
                        // Drop the record on success if it is new or of type 1.
                        if (result.success() && (isNew || video.type == 1)) {
                            // VideoStorage.deleteByPath removes the database row for this path,
                            // under its lock.
                            getRecordManager().storage.deleteByPath(videoPath);
                        }
                    }
                });
        dlg.show();

        StatsReporter.report(65);
    }

    private static RecordManager getRecordManager() {
        return RecordManager.getInstance();
    }

    PublishDialog(Activity activity,
                  VideoRecord record,
                  ResultCallback<Void> callback) {
        super(activity, new AbsDialog.Builder()
                .width(R.dimen.m4399_ope_dialog_width_304)
                .theme(R.style.m4399_Theme_Dialog_Base)
                .layout(R.layout.m4399_record_publish_dialog));
        this.record = record;
        this.callback = callback;
        setOwnerActivity(activity);
    }

    /**
     * Returns 0 when the file cannot be opened. The value becomes the size passed to
     * GameCenterShare.
     */
    private long getFileSize(String videoFilePath) {
        long size = 0;
        try (FileInputStream fis = new FileInputStream(videoFilePath)) {
            size = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Keeps one cover per game key under op_video and reuses it when present. Otherwise it writes
     * the icon of the top running task's app there as a PNG. The path is returned whether or not
     * that write succeeded.
     */
    private String getCoverPath() {
        Context context = Sdk.getContext();
        String videoDir = FileUtils.join(
                context.getExternalFilesDir(null).getAbsolutePath(),
                "op_video");
        String coverFilePath = FileUtils.join(videoDir,
                SdkProvider.getInstance().getConfig().gameKey + "icon.jpg");
        if (FileUtils.exists(coverFilePath)) {
            return coverFilePath;
        }

        try {
            // Any failure in this block is caught and only logged, including an icon that is not a
            // BitmapDrawable.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo taskInfo = am
                    .getRunningTasks(1).get(0);
            String packageName = taskInfo.topActivity.getPackageName();
            PackageManager pm = context.getPackageManager();
            Bitmap icon = ((BitmapDrawable) pm
                    .getApplicationInfo(packageName, 0).loadIcon(pm)).getBitmap();
            File iconFile = new File(coverFilePath);
            try (FileOutputStream fos = new FileOutputStream(iconFile)) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return coverFilePath;
    }

    @Override
    protected void initView() {
        bindClick(R.id.m4399_ope_share_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports BAD, so the wrapper from showDialog deletes nothing.
                callback.onResult(AlResult.BAD);
                dismiss();
            }
        });

        final GridView gridView = (GridView) findViewById(R.id.m4399_ope_share_gv_channel);
        final Activity activity = getOwnerActivity();
        // Add thumbnail.
        final ImageView imageView = findViewById(R.id.m4399_ope_share_iv_pic);
        RoundedBitmapDrawable drawable;
        // No stored record yet, so a frame is pulled straight from the file. getFrameAtTime takes
        // microseconds, so 500 means the very start of the video.
        if (record == null) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(videoPath);
                Bitmap coverBitmap = metadataRetriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(
                        getOwnerActivity().getResources(),
                        coverBitmap);
            } catch (Exception e) {
                // On failure the drawable stays null and the ImageView is cleared.
                drawable = null;
                e.printStackTrace();
            } finally {
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A stored record already has a thumbnail file, which the factory decodes from its
            // path.
            drawable = RoundedBitmapDrawableFactory.create(
                    getOwnerActivity().getResources(),
                    record.thumbnailPath);
        }
        if (drawable != null) {
            // 12 dp is converted to pixels for the current screen density.
            drawable.setCornerRadius(ResUtils.dip2px(12));
        }
        imageView.setImageDrawable(drawable);

        setupChannels(activity, gridView);
    }

    private void shareToApp(String packageName, String activityClass) {
        // Success is reported before the intent is sent. Through showDialog's wrapper this can
        // already delete the row for videoPath, but record.path is still read from the object in
        // hand.
        callback.onResult(AlResult.OK);

        Uri uri = Uri.fromFile(new File(record.path));
        // From Android N, file URIs cannot be handed to other apps, so a FileProvider URI is used
        // instead. The authority must match a declared provider; package com.example.game with
        // option authority x gives com.example.game.x.FileProvider.
        if (AndroidBuild.SDK_INT >= Build.VERSION_CODES.N) {
            String pkgName = getOwnerActivity()
                    .getApplicationInfo()
                    .packageName;
            String authority = pkgName
                    + "."
                    + Sdk.getOptions().authority
                    + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(),
                    authority,
                    new File(record.path));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        shareIntent.setComponent(new ComponentName(packageName, activityClass));
        // Started from the SDK's current activity rather than the dialog's owner activity.
        SdkProvider.getInstance().getActivity().startActivity(shareIntent);

        StatsReporter.report(packageName.equals("com.tencent.mobileqq")
                ? 105
                : 106);
    }

    private void setupChannels(final Activity activity, GridView gridView) {
        final List<ShareChannelItem> channels = new ArrayList<>();
        // GameStore.
        channels.add(new ShareChannelItem(
                ResUtils.getString(R.string.m4399_ope_share_game_store),
                R.drawable.m4399_ope_share_gamebox_icon));
        // QQ.
        channels.add(new ShareChannelItem(
                ResUtils.getString(R.string.m4399_ope_share_qq),
                R.drawable.m4399_ope_share_qq_icon));
        // WeChat.
        channels.add(new ShareChannelItem(
                ResUtils.getString(R.string.m4399_record_publish_wechat),
                R.drawable.m4399_ope_share_weixin));

        // One column per channel, so all three sit in a single row.
        gridView.setNumColumns(channels.size());
        gridView.setAdapter(new ClassListAdapter<>(
                gridView, channels, ShareChannelHolder.class, R.layout.m4399_ope_share_channel_item));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The network check runs before any channel is handled, including the installer
                // path.
                if (!NetworkUtils.isConnected()) {
                    Toaster.show(R.string.m4399_network_error_no_connection);
                    return;
                }

                ShareChannelItem item = (ShareChannelItem) parent.getAdapter().getItem(position);

                // Channels are told apart by their label text. Labels must stay distinct and match
                // the strings used here and in ShareChannelHolder.
                if (item.label.equals(ResUtils.getString(R.string.m4399_ope_share_game_store))) {
                    if (Utils.isGameCenterInstalled()) {
                        shareToGameStore(activity);
                    } else {
                        // With no game center installed, the tap offers an install instead of
                        // sharing.
                        new GameBoxInstaller().install(activity, false);
                    }
                } else if (item.label.equals(ResUtils.getString(R.string.m4399_ope_share_qq))) {
                    if (Utils.isQqInstalled()) {
                        shareWhenReady(activity,
                                "com.tencent.mobileqq",
                                QQ_ACTIVITY_CLASS);
                    } else {
                        Toaster.show(R.string.m4399_ope_share_install_qq_worn);
                    }
                } else if (item.label.equals(ResUtils.getString(R.string.m4399_record_publish_wechat))) {
                    if (Utils.isWechatInstalled()) {
                        shareWhenReady(activity,
                                "com.tencent.mm",
                                WECHAT_ACTIVITY_CLASS);
                    } else {
                        Toaster.show(R.string.m4399_ope_share_install_wechat_worn);
                    }
                }
            }
        });
    }

    private void shareToGameStore(final Activity activity) {
        // Requires at least the minimum game center version.
        if (ErrorReporter.getBoxVersion().compareTo(MIN_GAME_STORE_VERSION) >= 0) {
            // When fetching the tips fails, the tap does nothing.
            TipsConfigLoader.fetchTips(new ResultCallback<TipsConfigLoader.TipsConfig>() {
                @Override
                public void onResult(AlResult<TipsConfigLoader.TipsConfig> result) {
                    if (result.success()) {
                        // No record yet, so shareWhenReady creates one and calls back into this
                        // method after its delay.
                        if (record == null) {
                            shareWhenReady(activity,
                                    "com.m4399.gamecenter",
                                    "");
                        } else if (Math.round(record.duration / 1000f)
                                < result.data().shareTime) {
                            Toaster.show(result.data().shareTips);
                            // Drop the record that was created for this share; the record in
                            // hand still serves the other channels.
                            if (savePending) {
                                getRecordManager().storage.removeRecord(record, false);
                                savePending = false;
                            }
                        } else {
                            shareVideo(activity,
                                    "com.m4399.gamecenter",
                                    Math.round(record.duration / 1000f));
                        }
                    }
                }
            });
        } else {
            // An installed game center older than the minimum only gets an upgrade prompt.
            new GameCenterShare().promptUpgrade(activity);
        }
    }

    /**
     * Shared by the game store, QQ and WeChat channels. activityClass names the target activity; it
     * is unused for the game store.
     */
    private void shareWhenReady(final Activity activity, final String packageName, final String activityClass) {
        // Only the first tap without a record starts generation. A video with no stored record is
        // saved as type 0.
        if (record == null && !savePending) {
            savePending = true;
            getRecordManager().storage.generateThumbnail(videoPath, 0);
        }

        // Wait 500ms for extracting the thumbnail.
        getRecordManager().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reload only when this dialog started generation; a record passed in at open time
                // is used as is.
                if (savePending) {
                    record = getRecordManager().storage.findRecord(videoPath);
                }

                // If the background task has not saved the row within 500 ms, the tap ends here.
                // Because savePending stays true, a later tap retries the lookup without
                // generating again.
                if (record == null) {
                    return;
                }

                // The game store goes back through shareToGameStore, which now has a record and so
                // applies the duration check.
                if (packageName.equals("com.m4399.gamecenter")) {
                    shareToGameStore(activity);
                } else {
                    shareToApp(packageName, activityClass);
                }
            }
        }, 500);
    }

    /**
     * duration is in whole seconds, already rounded by the caller.
     */
    private void shareVideo(Activity activity, String pkgName, int duration) {
        String cover = getCoverPath();
        String video = record.path;
        String thumbnail = record.thumbnailPath;

        // On Android 11+ content URIs are shared instead of file paths.
        if (AndroidBuild.SDK_INT >= Build.VERSION_CODES.R) {
            // Has no support.
            if (ErrorReporter.getBoxVersion().compareTo(MIN_SHARE_FILE_VERSION) < 0) {
                new GameCenterShare().promptUpgrade(activity);
                return;
            }

            // The authority is built the same way as in shareToApp and must match the declared
            // FileProvider.
            String pkg = activity.getApplicationInfo().packageName;
            String authority = pkg
                    + "."
                    + Sdk.getOptions().authority
                    + ".FileProvider";
            Uri videoUri = FileProvider.getUriForFile(activity,
                    authority,
                    new File(video));
            Uri coverUri = FileProvider.getUriForFile(activity,
                    authority,
                    new File(cover));
            Uri thumbnailUri = FileProvider.getUriForFile(activity,
                    authority,
                    new File(thumbnail));
            // Each of the three URIs needs its own read grant for the receiving package.
            activity.grantUriPermission(pkgName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(pkgName, coverUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(pkgName, thumbnailUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // From here on the three strings hold content URIs, so GameCenterShare receives URIs
            // instead of paths.
            cover = String.valueOf(coverUri);
            video = String.valueOf(videoUri);
            thumbnail = String.valueOf(thumbnailUri);
        }

        new GameCenterShare().video(
                cover,
                video,
                thumbnail,
                getFileSize(record.path),
                duration).send(activity, callback);

        StatsReporter.report(104);
    }
}
