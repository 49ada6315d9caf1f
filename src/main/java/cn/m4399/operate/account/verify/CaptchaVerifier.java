/*
 * Shows a captcha dialog for one account: a vertical layout holds the captcha image and a text
 * field, the image is loaded from the server's url, and the callback gets either the typed answer
 * with the captcha id or a cancellation. The ok button reports directly; the cancel button and the
 * back key both go through the cancel listener.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

/**
 * Asks the user to type the captcha the server showed for an account. Confirming delivers the
 * answer; cancelling delivers code 18 (cancelled by the user).
 */
public class CaptchaVerifier {
    private static final int CODE_CANCELLED = 18;

    /**
     * @param verifyModel the server's "verify" object: "captcha_id" and the image's "captcha_url"
     */
    public void verify(Activity activity, JSONObject verifyModel, String account,
                       final ResultCallback<RetValue> callback) {
        // Read before the dialog opens; a missing key gives "", which is then sent back as the id.
        final String captchaId = verifyModel.optString("captcha_id");

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Sizes are given in dp and turned into pixels: 16dp of padding on every side but the
        // bottom, and a 120 by 48 dp image.
        int padding = ResUtils.dip2px(16);
        content.setPadding(padding, padding, padding, 0);
        NetworkImageView image = new NetworkImageView(activity);
        content.addView(image, new LinearLayout.LayoutParams(ResUtils.dip2px(120), ResUtils.dip2px(48)));
        final EditText input = new EditText(activity);
        input.setHint(R.string.m4399_ope_account_captcha_hint);
        content.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The image is requested while the layout is being built, before the dialog is shown.
        HttpClient.create(1).load(verifyModel.optString("captcha_url")).into(image);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.m4399_ope_account_captcha_title)
                .setMessage(ResUtils.format(R.string.m4399_ope_account_captcha_tip, account))
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is sent as it is, empty or not, with the captcha id read
                        // above.
                        callback.onResult(new AlResult<>(AlResult.OK,
                                new RetValue(captchaId, input.getText().toString())));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so the cancel listener reports the
                        // cancellation; a back press takes the same route.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The same code 18 and user-cancelled message that the web login reports
                        // when its page is closed.
                        callback.onResult(new AlResult<RetValue>(CODE_CANCELLED, false,
                                R.string.m4399_ope_account_login_user_cancelled));
                    }
                })
                .show();
    }
}
