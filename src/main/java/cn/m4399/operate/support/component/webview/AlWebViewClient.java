/*
 * Decides where each navigation of an AlWebView goes and records why its page failed. Web links
 * return false so the view loads them itself; any other scheme leaves as a VIEW intent and the
 * view never loads it. The loadError field is cleared when a page starts and set only by a
 * main-frame error, so it describes the page now loading.
 */
package cn.m4399.operate.support.component.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.Logger;

/**
 * Keeps web links in the web view and hands other links (tel:, mailto:, app schemes) to the apps
 * that take them. Notes the main frame's load error on the AlWebView, where its page check finds
 * it.
 */
public class AlWebViewClient extends WebViewClient {
    private final Context context;
    private final AlWebView webView;

    public AlWebViewClient(Context context, AlWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            // A context that is not an Activity cannot start an activity without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app for " + uri);
        }
        // True even when no app took the link, so the view never tries to load it.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.loadError = null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failed images or scripts leave the page's error unset.
        if (request.isForMainFrame()) {
            webView.loadError = error.getErrorCode() + " " + error.getDescription();
        }
    }
}
