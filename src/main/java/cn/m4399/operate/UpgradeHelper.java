/*
 * Builds a two-button confirm dialog over the given activity: the later button only closes it, and
 * the upgrade button closes it and starts the game box install.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks the player to upgrade an old game box app.
 */
public class UpgradeHelper {

    public static void promptUpgrade(final Activity activity) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(R.string.m4399_pad_upgrade_game_box_title)
                .negative(R.string.m4399_pad_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positive(R.string.m4399_pad_upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is closed first, then the installer gets the same activity
                        // that hosted the prompt.
                        new GameBoxInstaller().install(activity, true);
                    }
                });
        // The builder carries only the title and the buttons; the message resource goes to
        // ConfirmDialog on its own.
        new ConfirmDialog(activity, builder, R.string.m4399_pad_upgrade_game_box_message).show();
    }
}
