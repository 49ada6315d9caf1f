/*
 * Two independent steps. check() sends the game key, package, installed version code, device id
 * and SDK version. HttpClient2 turns the answer into an UpgradeInfo for the callback. showDialog()
 * then offers a version on the game's current activity. The caller decides between them, for
 * example with needsUpgrade().
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Asks the server whether a newer version of the game is published, and offers it to the player.
 */
public class UpgradeManager {
    private static final String UPGRADE_URL = "https://api.example/openapiv2/upgrade-check.html";

    /**
     * The callback gets the server's code (see {@link UpgradeInfo}) and, with 200, the version.
     */
    public static void check(ResultCallback<UpgradeInfo> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient2.getInstance().url(UPGRADE_URL)
                .param("game_key", provider.getConfig().gameKey)
                .param("package", Sdk.getContext().getPackageName())
                .param("version_code", String.valueOf(UpgradeInfo.installedVersionCode()))
                .param("device", provider.getDeviceId())
                .param("sdk_version", SdkProvider.getVersion())
                .execute(UpgradeInfo.class, callback);
    }

    /**
     * Shows the version on the game's current activity. "Upgrade" opens its download page; either
     * button closes the dialog, and the listener hears it.
     */
    public static void showDialog(final UpgradeInfo info, DialogInterface.OnDismissListener listener) {
        // A current activity is needed; it is used without a null check.
        final Activity activity = SdkProvider.getInstance().getActivity();
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(activity.getString(R.string.m4399_ope_upgrade_title, info.versionName))
                .negative(R.string.m4399_ope_upgrade_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" only closes the dialog; nothing is recorded.
                        dialog.dismiss();
                    }
                })
                .positive(R.string.m4399_ope_upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download page opens before the dialog closes, so the listener runs
                        // after the browser launch.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                        dialog.dismiss();
                    }
                });
        ConfirmDialog dialog = new ConfirmDialog(activity, builder) {
            @Override
            protected void initView() {
                ((TextView) findViewById(R.id.m4399_component_tv_message)).setText(info.description);
            }
        };
        // Both buttons call dismiss(), so the listener hears every close, including other
        // dismissals.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }
}
