/*
 * A ViceDialog with a titled bar whose close button dismisses it. The page is rounded unless
 * WindowHelper.isFullScreen() reports landscape when the dialog is built.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ViewBinder;

/**
 * A titled user-center page (such as the message list) with a close button on its bar.
 */
public class UserCenterHtmlDialog extends ViceDialog {

    public UserCenterHtmlDialog(Activity activity, String title, String url) {
        super(activity, url, new AbsDialog.Builder().title(title), !WindowHelper.isFullScreen());
    }

    @Override
    protected void initContent() {
        // The base content is built first, so the container holding the bar's close button exists
        // to bind.
        super.initContent();
        new ViewBinder(findViewById(R.id.m4399_ope_id_container)).onClose(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
