/*
 * Shows a phone-binding page in a ViceDialog and records the page's outcome in resultCode, for
 * whoever reads it after the dialog closes. initContent checks the login and closes the dialog
 * when the user is not valid. The page reports back through the bindPhoneCallback bridge.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthRequester;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.ResultCallback;

public class BindPhoneDialog extends ViceDialog {

    /**
     * Named values for resultCode. The bridge methods store whatever int the page passes, without
     * checking it against these.
     */
    public static final int RESULT_BOUND = 1;
    public static final int RESULT_UNBOUND = 2;

    /**
     * Stays -2 until the page calls onResult or result, which sets it to the page's value.
     */
    public int resultCode = -2;

    public BindPhoneDialog(
            Activity activity, String title, String url, boolean cornered) {
        super(activity, url, new AbsDialog.Builder().title(title), cornered);
    }

    @Override
    protected void initContent() {
        super.initContent();

        OauthRequester.request(
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        OauthModel oauthModel = result.data();
                        // Closes right away if there is no valid user. Codes 606 to 609 go to
                        // AccountManager.handleError, and any other code only shows its message.
                        if (oauthModel == null || !oauthModel.userValid()) {
                            // Codes 606 to 609 go to AccountManager.handleError and any other code
                            // is only toasted. The dialog is dismissed in both cases.
                            dismiss();
                            if (result.code() != 606
                                    && result.code() != 607
                                    && result.code() != 608
                                    && result.code() != 609) {
                                Toaster.show(result.message());
                            } else {
                                AccountManager.handleError(
                                        SdkProvider.getInstance().getActivity(), result.code(), result.message());
                            }
                        }
                    }
                });

        webView.addBridge(this, "bindPhoneCallback");
    }

    /**
     * Stores the page's code and closes the dialog. The phone argument is not used here.
     */
    @JavascriptInterface
    public void onResult(int ok, String phone) {
        resultCode = ok;
        dismiss();
    }

    /**
     * Stores the code but leaves the dialog open, so a later onResult or dismissal decides when it
     * closes.
     */
    @JavascriptInterface
    public void result(int ok, String phone) {
        resultCode = ok;
    }
}
