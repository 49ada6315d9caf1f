/*
 * One static call that wipes cookies, then web storage, through the WebView singletons.
 */
package cn.m4399.operate;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Clears what the SDK's web pages keep of the session (cookies and web storage), so a signed-out
 * game leaves no web sign-in behind.
 */
public class SessionCleaner {

    public static void clear() {
        CookieManager cookies = CookieManager.getInstance();
        // A null callback means the removal reports nothing back; flush then asks the cookie store
        // to write its state to disk.
        cookies.removeAllCookies(null);
        cookies.flush();
        WebStorage.getInstance().deleteAllData();
    }
}
