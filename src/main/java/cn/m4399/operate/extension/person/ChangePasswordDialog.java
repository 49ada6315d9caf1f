/*
 * Shows a password-change page in a ViceDialog, checks the login when content is built, and
 * watches every finished page. After each page load it runs a check script on the page body,
 * forwards the result to the inherited response check, and sends a login error report. When a URL
 * containing result=success is handled, a confirm dialog appears, and its button logs out and
 * closes all windows.
 */
package cn.m4399.operate.extension.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthRequester;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.LoginErrorReport;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.JsResultCallback;
import cn.m4399.operate.UrlFilter;

public class ChangePasswordDialog extends ViceDialog {

    /**
     * Shown on the bar found by R.id.m4399_ope_id_container.
     */
    private final String title;

    public ChangePasswordDialog(Activity activity, String url, String title, boolean cornered) {
        // The title is not put into the Builder. It goes onto the bar at the end of initContent().
        super(activity, url, new AbsDialog.Builder(), cornered);
        this.title = title;
    }

    @Override
    @SuppressLint("JavascriptInterface")
    protected void initContent() {
        super.initContent();

        OauthRequester.request(
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        OauthModel model = result.data();
                        // As in the other vice dialogs, codes 606 to 609 go to
                        // AccountManager.handleError and other codes are toasted. The dialog
                        // closes in both cases.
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

        // This client replaces any earlier one on the web view, so the check below runs after
        // every page this web view finishes loading.
        webView.setWebViewClient(
                new AlWebViewClient(getContext(), webView) {
                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        super.onPageFinished(webView, url);

                        // The script hands document.body.innerHTML to TimeoutCheck.checkResponse.
                        // Its outcome comes back through the JsResultCallback, and the UrlFilter
                        // array is passed to runJavascript alongside it.
                        ChangePasswordDialog.this.webView.runJavascript(
                                "javascript:window.TimeoutCheck.checkResponse("
                                        + "document.body.innerHTML);",
                                new JsResultCallback() {
                                    @Override
                                    public void onChecked(String keyInfo, String errInfo) {
                                        // ChangePasswordDialog.super reaches the inherited
                                        // onResponseChecked, not an override in this class. The
                                        // report is sent after it, carrying the web view's user
                                        // agent.
                                        ChangePasswordDialog.super.onResponseChecked(keyInfo, errInfo);
                                        new LoginErrorReport()
                                                .keyInfo(keyInfo)
                                                .userAgent(ChangePasswordDialog.this.webView.getUserAgent())
                                                .errorInfo(errInfo)
                                                .report();
                                    }
                                },
                                new UrlFilter[] {new UrlFilter() {
                                    @Override
                                    public boolean test(String url) {
                                        // Matches any URL containing result=success anywhere, for
                                        // example .../pwd?result=success or ...#result=success.
                                        return url.contains("result=success");
                                    }

                                    @Override
                                    public boolean handle(WebView webview, String url) {
                                        // The confirm dialog is built on the owner activity, and
                                        // returning true reports the URL as handled.
                                        final ConfirmDialog dialog =
                                                new ConfirmDialog(
                                                        getOwnerActivity(),
                                                        new AbsDialog.Builder()
                                                                .positive(
                                                                        R.string.m4399_ope_confirm,
                                                                        new DialogInterface
                                                                                .OnClickListener() {
                                                                            @Override
                                                                            public void onClick(
                                                                                    DialogInterface
                                                                                            dialog,
                                                                                    int which) {
                                                                                // Order: close this prompt, log out, then close the
                                                                                // windows on the owner activity.
                                                                                dialog.dismiss();
                                                                                AccountManager
                                                                                        .logout(true);
                                                                                WindowHelper.closeAll(
                                                                                        getOwnerActivity());
                                                                            }
                                                                        })
                                                                .message(
                                                                        R.string
                                                                                .m4399_ope_uc_change_pwd_warning_msg));
                                        dialog.show();
                                        return true;
                                    }
                                }});
                    }
                });

        // This dialog's title and close button live on this bar instead of in the Builder.
        ViewBinder bar = new ViewBinder(findViewById(R.id.m4399_ope_id_container));
        // The close button only dismisses this dialog. It does not log out.
        bar.setTitle(title)
                .onClose(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });
    }
}
