/*
 * Shows a title, message and buttons entirely through AbsDialog's binding and adds no views of its
 * own.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

/**
 * A message with up to two buttons, on the default layout unless the Builder names another.
 */
public class ConfirmDialog extends AbsDialog {

    public ConfirmDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    public ConfirmDialog(Activity activity, Builder builder, int messageRes) {
        // Sets the message resource on the passed builder itself, so that builder keeps the
        // message for any later dialog too.
        this(activity, builder.message(messageRes));
    }

    /**
     * Title, message and buttons are bound in initContent(); there is nothing more to bind.
     */
    @Override
    protected void initView() {
    }
}
