/*
 * Single-method listener that the page-check runner calls with two strings: the url first, then
 * the error.
 */
package cn.m4399.operate;

/**
 * Receives the outcome of a page check run through AlWebView.runJavascript: keyInfo is the page's
 * url, errInfo what went wrong. It is called on the main thread, and only for a failed check.
 */
public interface JsResultCallback {
    void onChecked(String keyInfo, String errInfo);
}
