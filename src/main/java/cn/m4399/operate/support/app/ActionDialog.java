/*
 * Provides an empty initView and a setText helper for subclasses that fill their own layout's text
 * views by id.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.widget.TextView;

/**
 * A dialog on a layout of its own, with helpers to fill its views. Subclasses bind their views in
 * initView().
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void initView() {
    }

    /**
     * The id must name a TextView in the layout, or the lookup or the cast fails.
     */
    protected void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
