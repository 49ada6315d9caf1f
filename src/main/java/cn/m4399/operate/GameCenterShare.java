/*
 * Each instance builds one share. video puts the media extras into the held intent, and send adds
 * the box package and the game key before starting it. Calling video again overwrites the extras,
 * because the same intent is reused. promptUpgrade is a separate path for callers that know the
 * box is too old.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Shares a recorded video to the game box app, or asks the player to upgrade a box too old for it.
 */
public class GameCenterShare {
    static final String ACTION_SHARE_VIDEO = "com.m4399.gamecenter.action.SHARE_VIDEO";
    private final Intent intent = new Intent(ACTION_SHARE_VIDEO);

    /**
     * The box is too old: the player may go to its download page to upgrade it.
     */
    public void promptUpgrade(final Activity activity) {
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(R.string.m4399_record_share_upgrade_title)
                .negative(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog and reports nothing.
                        dialog.dismiss();
                    }
                })
                .positive(R.string.m4399_record_share_upgrade_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passing true gives the download page the type "upgrade".
                        new GameBoxInstaller().install(activity, true);
                    }
                }), R.string.m4399_record_share_upgrade_msg).show();
    }

    /**
     * The video to share: cover, video and thumbnail as paths or content URIs, the video's size in
     * bytes and its length in seconds.
     */
    public GameCenterShare video(String cover, String video, String thumbnail, long size, int duration) {
        // size goes in as a long and duration as an int, so the receiver must read each with the
        // matching type.
        intent.putExtra("cover", cover)
                .putExtra("video", video)
                .putExtra("thumbnail", thumbnail)
                .putExtra("size", size)
                .putExtra("duration", duration);
        return this;
    }

    /**
     * Opens the box's share page with the video and this game's key; OK once it opened, BAD when
     * the box has no such page.
     */
    public void send(Activity activity, ResultCallback<Void> callback) {
        // setPackage limits the intent to the box app, so no other app can receive the share.
        intent.setPackage(GameBoxLauncher.GAME_BOX_PACKAGE)
                .putExtra("game_key", SdkProvider.getInstance().getConfig().gameKey)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // OK means only that the box's page started, not that the video was shared.
            callback.onResult(new AlResult<Void>(AlResult.OK));
        } catch (ActivityNotFoundException e) {
            // When the box or its share action is missing, startActivity throws, and BAD is
            // returned instead of a crash.
            callback.onResult(new AlResult<Void>(AlResult.BAD));
        }
    }
}
