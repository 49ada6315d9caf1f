/*
 * A ViceDialog that loads a user's center page from the uid plus a path. Its chrome client passes
 * load progress to WindowHelper.updateProgress and clears busy at 100; initView() and refresh()
 * set busy first. show() makes a preloaded dialog ignore touch and focus, and makes any other
 * dialog take them. Calling setPreloaded(false) before the next show() turns a warmed-up dialog
 * into a usable one. release() dismisses the dialog and destroys its web view.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The user center: the user's page in a floating panel, opened from the ball. A preloaded dialog
 * is a warm-up that neither takes input nor focus. The dialog is busy while its page loads.
 */
public class UserCenterDialog extends ViceDialog {
    private static final String USER_CENTER_URL = "https://api.example/openapiv2/user-center.html";

    private final String path;
    private boolean preloaded;
    /**
     * True from initView() or refresh() until progress reaches 100.
     */
    private boolean busy;

    /**
     * @param uid  the user whose page opens; a server-given link (http...) opens as it is
     * @param path added to the page's url
     */
    public UserCenterDialog(Activity activity, String uid, String path, boolean preload, boolean fullscreen) {
        // The url is built once here; refresh(false) builds it again with the session's current
        // uid.
        super(activity, url(uid, path), !fullscreen, 1, true);
        this.path = path;
        this.preloaded = preload;
    }

    private static String url(String uid, String path) {
        // A uid that starts with "http" is used as the whole base, with the path added as it is.
        // Any other uid is encoded with Uri.encode into the uid query parameter. The path is
        // appended unencoded, so it carries its own separators.
        if (uid.startsWith("http")) {
            return uid + path;
        }
        return USER_CENTER_URL + "?uid=" + Uri.encode(uid) + path;
    }

    @Override
    protected void initContent() {
        super.initContent();
        webView.setWebChromeClient(new AlWebView.ChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                WindowHelper.updateProgress(UserCenterDialog.this, newProgress);
                // Any progress below 100 keeps the dialog busy, so a reload that starts over sets
                // it again.
                busy = newProgress < 100;
            }
        });
    }

    @Override
    protected void initView() {
        // Set before super.initView() so the dialog reads as busy before the first progress report
        // arrives.
        busy = true;
        super.initView();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The same two flags are added or cleared on every show(), so each show reflects the
        // current preloaded value.
        if (preloaded) {
            window.addFlags(flags);
        } else {
            window.clearFlags(flags);
        }
    }

    /**
     * With reload the shown page loads again; otherwise the user center of the session's current
     * user opens.
     */
    public void refresh(boolean reload) {
        // There is no web view before the content is built, so there is nothing to refresh.
        if (webView == null) {
            return;
        }
        busy = true;
        if (reload) {
            webView.reload();
        } else {
            // The uid comes from the session at call time, so a changed user gets their own page.
            webView.loadUrl(url(SdkProvider.getInstance().getSession().fab.uid, path));
        }
    }

    /**
     * Closes the dialog for good, with its web view.
     */
    public void release() {
        dismiss();
        if (webView != null) {
            webView.destroy();
        }
    }
}
