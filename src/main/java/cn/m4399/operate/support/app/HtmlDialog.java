/*
 * Runs a web page inside a dialog. The constructor picks the default web layout when none was set,
 * initContent wires up the web view and a page client, and initView starts the load. Each finished
 * page triggers a body check whose failures reach onResponseChecked, and back presses walk the
 * page history first.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.JsResultCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.R;
import cn.m4399.operate.UrlFilter;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * A dialog showing a web page. Its layout (R.layout.m4399_support_html_dialog unless the Builder
 * names another) holds an AlWebView with the id R.id.m4399_ope_id_webview, and may hold a title
 * bar R.id.m4399_ope_id_container: mode 0 shows the bar, any other mode hides it.
 * <p>
 * initContent() finds and prepares the web view; subclasses add their bridges and clients after
 * calling it. initView() then loads the url, so everything added in initContent() is in place for
 * the first page. After each page the body is checked for a time-out, and a failed check goes to
 * onResponseChecked().
 */
public class HtmlDialog extends AbsDialog {
    private static final String CHECK_SCRIPT =
            "javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);";

    private final String url;
    private final int mode;
    protected AlWebView webView;

    public HtmlDialog(Activity activity, String url, int mode, Builder builder) {
        // When no layout is set, this writes the default into the caller's builder, which
        // therefore keeps it afterwards.
        super(activity, builder.layout != 0 ? builder : builder.layout(R.layout.m4399_support_html_dialog));
        this.url = url;
        this.mode = mode;
    }

    @Override
    protected void initContent() {
        // super binds the Builder's title and buttons first, since the web layout may hold those
        // views too.
        super.initContent();

        View bar = findViewById(R.id.m4399_ope_id_container);
        if (bar != null) {
            bar.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        }

        webView = findViewById(R.id.m4399_ope_id_webview);
        webView.prepare();
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The check script runs with an empty filter array, so no filter can stop it and
                // every finished page is checked.
                webView.runJavascript(CHECK_SCRIPT, new JsResultCallback() {
                    @Override
                    public void onChecked(String keyInfo, String errInfo) {
                        onResponseChecked(keyInfo, errInfo);
                    }
                }, new UrlFilter[0]);
            }
        });
        webView.setWebChromeClient(new AlWebView.ChromeClient(webView));
    }

    @Override
    protected void initView() {
        // Because the load starts here, after initContent has set the clients, onPageFinished
        // already sees the first page.
        webView.loadUrl(url);
    }

    /**
     * Called when a page failed its check: keyInfo is the page's url, errInfo what went wrong.
     */
    protected void onResponseChecked(String keyInfo, String errInfo) {
        Logger.warn("Page check failed: " + keyInfo + ", " + errInfo);
    }

    /**
     * The back key goes back in the page history first, and closes the dialog when there is none.
     */
    @Override
    public void onBackPressed() {
        // webView is assigned only in onCreate, so before the first show the press goes to the
        // default handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
