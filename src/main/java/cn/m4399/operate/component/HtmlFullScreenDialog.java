/*
 * Full-screen HtmlDialog. It forces its own layout into the builder, stretches the window to the
 * whole screen, and binds the close button after the parent has set up its content.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.R;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A web page over the whole screen. style 0 shows the title bar with its close button; any other
 * style leaves the page alone on the screen (it closes itself, or by the back key).
 * initViews() runs once the web view is prepared and before the page loads: subclasses add their
 * bridges there.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String url, int style, AbsDialog.Builder builder) {
        // Any layout already set on the builder is replaced, so callers cannot choose another
        // layout here.
        super(activity, url, style, builder.layout(R.layout.m4399_ope_html_full_screen_dialog));
    }

    @Override
    protected void resize() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void initContent() {
        super.initContent();
        initViews();
    }

    /**
     * A subclass overriding this must call super, or the close button gets no click handler.
     */
    protected void initViews() {
        bindClick(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
