/*
 * Builds a non-cancellable dialog on the progress layout, with its message taken from a string
 * resource. show() creates and displays the dialog in one call and returns it so the caller can
 * dismiss it.
 */
package cn.m4399.operate.support.app;

import android.content.Context;

import cn.m4399.operate.R;

/**
 * A spinner with a message while something runs. The user cannot cancel it: whoever shows it
 * dismisses it when the work ends.
 */
public class ProgressDialog extends AbsDialog {

    public ProgressDialog(Context context, int messageRes) {
        super(context, new Builder()
                .layout(R.layout.m4399_support_progress_dialog)
                .message(messageRes)
                .cancelable(false));
    }

    public static ProgressDialog show(Context context, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context, messageRes);
        // show() is what triggers onCreate, so the layout and message are bound here.
        dialog.show();
        return dialog;
    }

    /**
     * The message is bound in initContent(); there is nothing more to bind.
     */
    @Override
    protected void initView() {
    }
}
