/*
 * Hosts an account-cancellation page in a ViceDialog and offers the page login type, close and
 * logout operations through AppBridge. initContent first checks the login and closes the dialog
 * when the user is not valid. The page later calls finish() or logout() to end the flow.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Navigator;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthRequester;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Prefs;

public class CancelAccountHtmlDialog extends ViceDialog {

    public CancelAccountHtmlDialog(
            Activity activity, String title, String url, boolean cornered) {
        super(activity, url, new AbsDialog.Builder().title(title), cornered);
    }

    @JavascriptInterface
    public String getLoginType() {
        return Prefs.get("key_login_type", "4399");
    }

    @JavascriptInterface
    public void finish(boolean logout) {
        if (logout) {
            WindowHelper.closeAll(SdkProvider.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @Override
    protected void initContent() {
        super.initContent();

        OauthRequester.request(
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        OauthModel model = result.data();
                        // Codes 606 to 609 go to AccountManager.handleError and any other code
                        // only shows its message. The dialog is dismissed in both cases.
                        if (model == null || !model.userValid()) {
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

        // Registered in addition to the opeNativeApi bridge that ViceDialog.initContent already
        // added.
        webView.addBridge(this, "AppBridge");
    }

    @JavascriptInterface
    public void logout() {
        // JavaScript bridge calls arrive on a WebView background thread, so the logout and the
        // navigator launch are posted to the owning activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.logout(true);
                Navigator.open(SdkProvider.getInstance().getActivity());
            }
        });
    }
}
