/*
 * Extends WebView with a page check, script helpers and a progress bar. prepare() installs a
 * TimeoutCheck object. runJavascript records the current url and callback in shared fields, and
 * the page's script hands its body back to TimeoutCheck. The verdict, either a stored load error
 * or the result of inspecting the body, reaches the most recently recorded callback on the main
 * thread. ChromeClient feeds load progress into a field that onDraw paints.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Locale;

import cn.m4399.operate.JsResultCallback;
import cn.m4399.operate.UrlFilter;

/**
 * The SDK's web view. prepare() turns on what the SDK's pages need and installs the page checker
 * that runJavascript() reports through; while a page loads, a thin bar at the top shows the
 * progress that ChromeClient passes on.
 */
public class AlWebView extends WebView {
    /**
     * Texts that a gateway or server puts in a page it gave up on.
     */
    private static final String[] TIMEOUT_MARKS = {"time-out", "timed out", "超时"};
    private static final int MAX_ERROR_LENGTH = 200;

    private final Paint progressPaint = new Paint();
    /**
     * Starts at 100, so nothing is drawn until a load reports progress.
     */
    private int progress = 100;
    /**
     * Overwritten by every runJavascript call that no filter stops; a check that reports later
     * uses whichever callback and url were stored last.
     */
    private JsResultCallback checkCallback;
    private String checkedUrl;
    /**
     * The main frame's load error of the current page, set by AlWebViewClient.
     */
    String loadError;

    public AlWebView(Context context) {
        this(context, null);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0xFF54BA3D);
    }

    /**
     * Turns on JavaScript and DOM storage and installs the "TimeoutCheck" object that page checks
     * call. Call it before the first load; calling it again changes nothing.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void prepare() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addJavascriptInterface(new TimeoutCheck(), "TimeoutCheck");
    }

    /**
     * Makes bridge reachable from the page's script as window.name, from the next page on.
     */
    @SuppressLint("JavascriptInterface")
    public void addBridge(Object bridge, String name) {
        addJavascriptInterface(bridge, name);
    }

    /**
     * Offers the current page's url to the filters first: when one accepts and handles it, nothing
     * more happens. Otherwise runs the script in the page; a check the script makes through
     * window.TimeoutCheck.checkResponse(html) reports a failure to callback.
     */
    public void runJavascript(String script, JsResultCallback callback, UrlFilter[] filters) {
        String url = getUrl();
        for (UrlFilter filter : filters) {
            // A null url skips every filter; the first filter that both matches and handles the
            // url ends the call and leaves the stored callback and url unchanged.
            if (url != null && filter.test(url) && filter.handle(this, url)) {
                return;
            }
        }

        checkedUrl = url;
        checkCallback = callback;
        // evaluateJavascript takes plain script, so a leading javascript: scheme is removed first;
        // the result value is ignored, since check results arrive through TimeoutCheck.
        evaluateJavascript(stripScheme(script), null);
    }

    /**
     * Calls the page's function with the arguments: strings are passed as JavaScript strings,
     * anything else as its text.
     */
    public void callJs(String function, Object... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            // For example, callJs("show", "it's", 3, null) runs show("it's",3,null): strings are
            // quoted and escaped by JSONObject.quote, and every other value, null included, goes
            // in through String.valueOf.
            script.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        script.append(");");
        evaluateJavascript(script.toString(), null);
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    void showProgress(int newProgress) {
        progress = newProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 100) {
            // The bar is 2 density-independent pixels high, converted with the display density;
            // the rectangle is offset by the scroll position so it stays at the visible top, and
            // at progress 40 on a 1000-pixel-wide view it reaches 400 pixels.
            float height = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(getScrollX(), getScrollY(),
                    getScrollX() + getWidth() * progress / 100f, getScrollY() + height, progressPaint);
        }
    }

    private static String stripScheme(String script) {
        return script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
    }

    /**
     * Null when the page body looks like a real page, otherwise what is wrong with it.
     */
    private static String inspect(String body) {
        // A null or whitespace-only body counts as a failure on its own.
        if (body == null || body.trim().length() == 0) {
            return "empty page";
        }

        // Lower-casing with the root locale matches the marks in any letter case regardless of the
        // device language; for example, 'Gateway Time-out' contains 'time-out'.
        String lower = body.toLowerCase(Locale.ROOT);
        for (String mark : TIMEOUT_MARKS) {
            if (lower.contains(mark)) {
                // The reported error is the body itself, cut to MAX_ERROR_LENGTH; a 500-character
                // body holding 'timed out' reports its first 200 characters.
                return body.length() > MAX_ERROR_LENGTH ? body.substring(0, MAX_ERROR_LENGTH) : body;
            }
        }
        return null;
    }

    /**
     * Reached by page scripts as window.TimeoutCheck, on the web view's script thread; the result
     * goes to the callback on the main thread.
     */
    public class TimeoutCheck {
        private TimeoutCheck() {
        }

        @JavascriptInterface
        public void checkResponse(final String body) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A load error the client recorded takes precedence over the body; with
                    // neither, nothing is reported.
                    String error = loadError != null ? loadError : inspect(body);
                    if (error != null && checkCallback != null) {
                        checkCallback.onChecked(checkedUrl, error);
                    }
                }
            });
        }
    }

    /**
     * Shows the loading progress on its web view.
     */
    public static class ChromeClient extends WebChromeClient {
        private final AlWebView webView;

        public ChromeClient(AlWebView webView) {
            this.webView = webView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The view passed in is ignored; progress goes to the web view given at construction.
            webView.showProgress(newProgress);
        }
    }
}
