/*
 * Runs the flexible authentication flow. check fetches a config for the current device and user
 * state, and handleConfig acts on it, either reporting a result at once or showing the dialog
 * built by DialogFactory. Results reach the caller's OpeResultListener as a code and a message: 53
 * means skipped, 50 passed, and 57 a failed request or missing config. A 54 from the dialog starts
 * a fresh check unless the config button is a close button, so the flow can repeat until some
 * other code comes back.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashSet;

/**
 * Flexible authentication
 */
public class FlexAuth {
    private static final String FLEX_URL = "https://m.api.example/openapiv2/flex-index.html";

    /**
     * Static, so every FlexAuth shares the same states. A user state found here reports 53 without
     * sending any request.
     */
    static final HashSet<String> skipStates = new HashSet<>();

    public void check(final Activity activity, final OpeResultListener resultListener) {
        String state = SdkProvider.getInstance().user().state;
        if (skipStates.contains(state)) {
            reportResult(resultListener, 53, R.string.m4399_ope_auth_logic_skip);
            return;
        }

        // Show progress while fetching config from remote.
        final ProgressDialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);

        HttpClient2.getInstance().url(FLEX_URL)
                .param("device", SdkProvider.getInstance().getDeviceId())
                .param("state", SdkProvider.getInstance().user().state)
                .execute(AuthConfig.class, new ResultCallback<AuthConfig>() {
                    @Override
                    public void onResult(AlResult<AuthConfig> result) {
                        // Dismiss progress as soon as the response arrived.
                        progress.dismiss();

                        // A failed request reports 57 with the request's own message and shows no
                        // dialog.
                        if (result.success()) {
                            FlexAuth.this.handleConfig(activity, result.data(), resultListener);
                        } else {
                            resultListener.onResult(57, result.message());
                        }
                    }
                });
    }

    private void handleConfig(final Activity activity, final AuthConfig config,
                              final OpeResultListener resultListener) {
        // 50 is AuthConfig's mapping of remote status 1.
        if (config.status == 50) {
            // Already passed, report directly.
            reportResult(resultListener, 50, R.string.m4399_ope_auth_logic_passed);
        } else if (null != config.button) {
            // Create and show corresponding dialog.
            OpeResultListener listener = new OpeResultListener() {
                @Override
                public void onResult(int resultCode, String message) {
                    Logger.debug("///===/// Authentication: %d, %s", resultCode, message);

                    if (resultCode == 54) {
                        // A close button ends the flow with 54. Otherwise the whole check runs
                        // again with the same listener, including the skip test and a new request.
                        if (config.button.isClose()) {
                            // Close auth, callback anyway.
                            resultListener.onResult(resultCode, message);
                        } else {
                            // Check auth again.
                            FlexAuth.this.check(activity, resultListener);
                        }
                    } else {
                        resultListener.onResult(resultCode, message);
                    }
                }
            };

            DialogFactory.createDialog(activity, config, listener).show();
        } else {
            // A config that neither has passed nor carries a button cannot show a dialog, so 57 is
            // reported with the missing-config text.
            reportResult(resultListener, 57,
                    R.string.m4399_ope_auth_logic_miss_config);
        }
    }

    private void reportResult(OpeResultListener resultListener, int resultCode, int resultMessage) {
        resultListener.onResult(resultCode, ResUtils.getString(resultMessage));
    }
}
