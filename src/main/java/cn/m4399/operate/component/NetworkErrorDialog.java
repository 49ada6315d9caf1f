/*
 * A confirm dialog fixed to the network error string; the buttons and their actions all come from
 * the builder passed in.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Tells the user the network failed, with the buttons the Builder brings (e.g. a retry).
 */
public class NetworkErrorDialog extends ConfirmDialog {

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder, R.string.m4399_ope_network_error);
    }
}
