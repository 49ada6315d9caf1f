/*
 * Base dialog that hosts a web page in the vice-dialog layout and keeps it laid out on the owner
 * activity. Its three constructors differ in dialog mode, theme, animation and fixed position;
 * only the first makes a movable window that closes on outside taps and turns on WindowHelper's
 * vice mode. show() lays the window out, registers a broadcast receiver and a display listener
 * that lays it out again on each display change, and dismiss() removes both. initContent prepares
 * the web view, registers opeNativeApi and adds a chrome client that feeds page progress to
 * WindowHelper.
 */
package cn.m4399.operate.extension.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.ImageTinter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.ResultCallback;

public class ViceDialog extends HtmlDialog {

    /**
     * Passed to WindowHelper.layout in show() and on every display change.
     */
    private final boolean cornered;
    
    /**
     * Both this and displayListener are null until show() creates them, and dismiss() releases
     * them.
     */
    private BroadcastReceiver receiver;
    private WindowHelper.DisplayChangeListener displayListener;
    /**
     * false only for the mode/transparent constructor. false enables the vice window setup in
     * show() and closing on outside taps in onTouchEvent.
     */
    private final boolean fixedPosition;

    public ViceDialog(
            Activity activity,
            String html5Url,
            boolean cornered,
            int viceDialogMode,
            boolean transparentStyle) {
        super(
                activity,
                html5Url,
                viceDialogMode,
                new AbsDialog.Builder()
                        .layout(R.layout.m4399_ope_uc_vice_dialog)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(
                                transparentStyle
                                        ? R.style.m4399_Operate_Pay_ViceDialog_Translucent_Theme
                                        : R.style.m4399_Operate_Pay_ViceDialog_Theme)
                        .animation(R.style.m4399_Operate_Anim_New_UserCenterDialog));
        setOwnerActivity(activity);
        this.cornered = cornered;
        
        this.fixedPosition = false;
        // Shared WindowHelper state, and only this constructor sets it.
        WindowHelper.setViceMode(true);
    }

    public ViceDialog(Activity activity, String url, boolean cornered) {
        // Fixed position, mode 2, no animation.
        super(activity, url, 2,
                new AbsDialog.Builder().layout(R.layout.m4399_ope_uc_vice_dialog)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(R.style.m4399_Operate_ViceDialog_Theme)
                        .animation(0));
        setOwnerActivity(activity);

        this.cornered = cornered;
        this.fixedPosition = true;
    }

    public ViceDialog(Activity activity, String url, AbsDialog.Builder builder, boolean cornered) {
        // For dialogs that pass their own Builder, for example one holding a title. Mode 0, fixed
        // position, no animation.
        super(activity, url, 0,
                builder.layout(R.layout.m4399_ope_uc_vice_dialog)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(R.style.m4399_Operate_ViceDialog_Theme)
                        .animation(0));
        setOwnerActivity(activity);

        this.cornered = cornered;
        this.fixedPosition = true;
    }

    @Override public void dismiss() {
        super.dismiss();

        // The receiver and display listener are released after the dialog closes, so a later
        // display change does not lay out a dismissed dialog.
        WindowHelper.unregisterReceiver(getOwnerActivity(), receiver);
        WindowHelper.removeDisplayListener(getOwnerActivity(), displayListener);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void initContent() {
        super.initContent();

        webView.prepare();
        webView.addBridge(
                new UserCenterJsInterface(
                        getOwnerActivity(),
                        webView,
                        this,
                        "",
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {}
                        }),
                "opeNativeApi");

        webView.setWebChromeClient(new ProgressChromeClient(webView));
        View bar = findViewById(R.id.m4399_navigation_bar);
        // An empty click listener makes the bar consume its taps. They never reach onTouchEvent,
        // so they cannot count as a tap outside the content.
        if (bar != null)
            bar.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {}
                    });

        ImageTinter.tint(
                ((ImageView) findViewById(R.id.m4399_ope_id_iv_cpb)),
                ResUtils.color(R.color.m4399_ope_color_c6c6c6),
                1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a movable dialog closes on outside taps. In portrait, a release above heightPadding
        // closes all windows; in landscape, a release right of viceWidth does. For example, with
        // viceWidth 600 a release at x = 700 closes everything, while x = 500 is passed on.
        if (!fixedPosition && event.getAction() == MotionEvent.ACTION_UP) {
            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                if (event.getY() < WindowHelper.dimension(getWindow(), "heightPadding"))
                    WindowHelper.closeAll(getOwnerActivity());
            } else if (event.getX() > WindowHelper.dimension(getWindow(), "viceWidth"))
                WindowHelper.closeAll(getOwnerActivity());
        }
        
        // The event still goes to the base handler, even after closeAll.
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();

        Window dialogWindow = getWindow();
        // Movable dialogs get the vice window setup before WindowHelper.layout sizes them.
        if (!fixedPosition) WindowHelper.applyViceWindow(dialogWindow);
        WindowHelper.layout(this, fixedPosition, cornered);

        receiver = WindowHelper.registerReceiver(getOwnerActivity(), this, "vice");

        if (dialogWindow != null)
            dialogWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        // Assigned inline so dismiss() can remove this same listener instance.
        WindowHelper.addDisplayListener(
                getOwnerActivity(),
                (displayListener = new WindowHelper.DisplayChangeListener() {
                    @Override
                    public void onDisplayChanged(int orientation) {
                        super.onDisplayChanged(orientation);
                        WindowHelper.layout(ViceDialog.this, fixedPosition, cornered);
                    }
                }));
    }

    private class ProgressChromeClient extends AlWebView.ChromeClient {
        public ProgressChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is sent to WindowHelper, and the base chrome client's onProgressChanged is
            // not called.
            WindowHelper.updateProgress(ViceDialog.this, newProgress);
        }
    }
}
