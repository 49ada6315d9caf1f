package cn.m4399.operate.support.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * A dialog on a layout of its own, with helpers to fill its views. Subclasses bind their views in
 * initViews(), or replace initView() altogether.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void initView() {
        initViews();
    }

    protected void initViews() {
    }

    protected void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setViewText(int id, CharSequence text) {
        setText(id, text);
    }

    protected void setClickListener(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }
}
