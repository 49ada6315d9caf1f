/*
 * Shows the recording help dialog and keeps a per-user first-visit flag in Prefs. Both the
 * positive button and the close icon dismiss the dialog and, only on the first visit, clear the
 * flag and open the record menu; later visits just dismiss. RecordMenu.showMenu reads the flag
 * without clearing it to choose between help and menu.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class HelpDialog extends ActionDialog {

    public HelpDialog(final Activity activity, AbsDialog.Builder builder) {
        super(activity,
                builder.layout(R.layout.m4399_record_help_dialog));
        setOwnerActivity(activity);
    }

    static void showHelp(final Activity activity) {
        new HelpDialog(activity,
                new AbsDialog.Builder()
                        .title(R.string.m4399_record_menu_introduce_title)
                        .width(R.dimen.m4399_ope_dialog_width_304)
                        .positive(R.string.m4399_record_menu_introduce_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Clearing the flag here means the menu opens after the help only
                                // once per uid; help opened later from the menu just closes.
                                if (checkFirstEnter(true)) {
                                    RecordMenu.MenuDialog.showDialog(activity);
                                }
                            }
                        })).show();
    }

    /**
     * With clear false this only reads the flag; with true it also clears the flag if it was
     * set. The key is per uid and separate from the permission guide's key.
     */
    static boolean checkFirstEnter(boolean clear) {
        // A missing key defaults to true, so a uid never seen before counts as a first visit.
        String key = "key_first_enter_" + SdkProvider.getInstance().user().uid;
        boolean isFirst = Prefs.getBoolean(key, true);
        if (isFirst && clear) {
            Prefs.putBoolean(key, false);
        }
        return isFirst;
    }

    @Override
    protected void initContent() {
        super.initContent();
        bindClick(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Same rule as the positive button, so closing by either path uses up the first
                // visit.
                if (checkFirstEnter(true)) {
                    RecordMenu.MenuDialog.showDialog(getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void initView() {
    }
}
