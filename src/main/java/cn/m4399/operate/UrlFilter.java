package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Picks out a page by its url and deals with it.
 */
public interface UrlFilter {
    /**
     * Whether this filter is for the url.
     */
    boolean test(String url);

    /**
     * Deals with a url that test() accepted; true means nothing else is to be done with the page.
     */
    boolean handle(WebView webview, String url);
}
