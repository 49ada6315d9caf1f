/*
 * Page calls arrive on the web view's own thread rather than the main thread. Each method
 * therefore posts its work through runOnUiThread before it creates dialogs or fragments. Binding a
 * phone and the two ID-card pages report back through deliver(). deliver() reloads the calling
 * page on success and always passes the result on. Changing the password, cancelling the account
 * and the coupon list report nothing back.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The bridge the user center's pages reach as window.opeNativeApi. Each method opens one page
 * with the url and title the page passes, or closes the dialog the bridge belongs to. Called on
 * the page's thread, each runs on the main thread. A page whose outcome changes the user's data
 * (a bound phone, a verified ID card) reloads the calling page, and the outcome goes to the
 * callback.
 */
public class UserCenterJsInterface {
    private final Activity activity;
    private final AlWebView webView;
    private final Dialog dialog;
    private final String source;
    /**
     * Called for every delivered outcome without a null check, so it must not be null.
     */
    private final ResultCallback<Void> callback;

    /**
     * @param source where a coupon list opened from here comes from
     */
    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog dialog, String source,
                                 ResultCallback<Void> callback) {
        this.activity = activity;
        this.webView = webView;
        this.dialog = dialog;
        this.source = source;
        this.callback = callback;
    }

    @JavascriptInterface
    public void openBindPhone(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // cornered() is read when the page opens, so it follows the orientation at that
                // moment.
                final BindPhoneDialog page = new BindPhoneDialog(activity, title, url, cornered());
                page.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Dismissal fires however the page closes. Only RESULT_BOUND counts as OK
                        // and reloads the caller; any other close is delivered as BAD.
                        deliver(page.resultCode == BindPhoneDialog.RESULT_BOUND ? AlResult.OK : AlResult.BAD);
                    }
                });
                page.show();
            }
        });
    }

    @JavascriptInterface
    public void openChangePassword(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ChangePasswordDialog(activity, url, title, cornered()).show();
            }
        });
    }

    @JavascriptInterface
    public void openCancelAccount(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, title, url, cornered()).show();
            }
        });
    }

    @JavascriptInterface
    public void openCouponList(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CouponListDialog(activity, url, cornered(), source, false).show();
            }
        });
    }

    @JavascriptInterface
    public void openBindIdCard(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ID-card page takes the landscape state and the configured orientation, so it
                // opens in the game's orientation.
                BindIdCardFragment.open(activity, WindowHelper.isFullScreen(),
                        OperateCenter.getInstance().getConfig().getOrientation(), title, url, outcome());
            }
        });
    }

    @JavascriptInterface
    public void openNewBindIdCard(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewBindIdCardFragment.open(activity, title, url, outcome());
            }
        });
    }

    /**
     * Closes the dialog as a cancel, so its cancel listener runs.
     */
    @JavascriptInterface
    public void closeDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.cancel();
            }
        });
    }

    /**
     * Pages are rounded in portrait and flat in landscape, where they take the whole screen.
     */
    private static boolean cornered() {
        return !WindowHelper.isFullScreen();
    }

    /**
     * Wraps deliver() so the fragment openers report the same way the phone dialog does.
     */
    private ResultCallback<Void> outcome() {
        return new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                deliver(result);
            }
        };
    }

    private void deliver(AlResult<Void> result) {
        if (result.success()) {
            // The page reloads only on success, so it shows the new data; the callback hears both
            // outcomes.
            webView.reload();
        }
        callback.onResult(result);
    }
}
