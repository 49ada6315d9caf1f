/*
 * Shows a full-screen web page for binding a phone and reports its result to the listener once the
 * dialog is dismissed. The page calls bindPhoneCallback.onResult to set the result and close the
 * dialog. dismiss also clears the StPhone running flag so that the step can start again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;

class StPhoneDialog extends HtmlFullScreenDialog {
    final AuthStep.StPhone phone;
    final OpeResultListener listener;
    int resultCode;
    String resultMessage;

    {
        // If the dialog closes before the page reports anything, the listener gets 55 with an
        // empty message.
        resultCode = 55;
        resultMessage = "";
    }

    StPhoneDialog(AuthStep.StPhone phone, Activity activity, String url, int style,
                         AbsDialog.Builder builder, OpeResultListener resultListener) {
        super(activity, url, style, builder);
        this.phone = phone;
        this.listener = resultListener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        phone.running = false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView.addBridge(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onResult(resultCode, resultMessage);
            }
        });
    }

    class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String message) {
            Logger.debug("///=== Authentication after phone: %d, %s", code, message);

            // Code 1 leaves the dialog open. Code 2 sets 50 and sets the user's phoneBound to 2,
            // and -2 sets 55. Any other code keeps the current result code but still takes the
            // message and closes the dialog.
            if (code != 1) {
                if (code == 2) {
                    resultCode = 50;
                    SdkProvider.getInstance().user().phoneBound = 2;
                } else if (code == -2) {
                    resultCode = 55;
                }

                resultMessage = message;
                dismiss();
            }
        }
    }
}
