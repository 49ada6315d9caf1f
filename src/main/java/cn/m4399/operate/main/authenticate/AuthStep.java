/*
 * Turns an ActionLink from the auth config into a step that runs one authentication action and
 * reports a result code and message to an OpeResultListener. createStep picks the step from the
 * link type, phone or idcard. Each step keeps a running flag that ignores repeated start calls
 * until the step finishes. The phone step clears the flag when its StPhoneDialog is dismissed, and
 * the id-card step clears it when BindIdCardFragment calls back.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Factory to create customized steps of authentication. Every step of authentication has one
 * method: {@link Step#start(Activity, String, OpeResultListener)}. It will launch the corresponding
 * action: fragment or dialog.
 */
public class AuthStep {
    private static final String PHONE_STEP = "phone";
    private static final String IDCARD_STEP = "idcard";

    /**
     * Returns null for any type other than phone or idcard, so callers must check the result.
     * link.type must not be null, since equals is called on it.
     */
    static Step createStep(AuthConfig.ActionLink link) {
        String type = link.type;
        if (type.equals(PHONE_STEP)) {
            return new StPhone();
        } else if (type.equals(IDCARD_STEP)) {
            return new StIdCard();
        } else {
            return null;
        }
    }

    /**
     * running is package-visible because StPhoneDialog clears it in dismiss. The flag belongs to
     * this instance, so it blocks repeat calls only when they go through the same StPhone object.
     */
    static class StPhone implements Step {
        boolean running;

        @Override
        public void start(Activity activity, String url, OpeResultListener resultListener) {
            if (running) {
                Logger.info("///===///=== StIdCard already start, ignore this time...");
                return;
            }

            running = true;
            new StPhoneDialog(this, activity, url, 2,
                    new AbsDialog.Builder(), resultListener).show();
        }
    }

    static class StIdCard implements Step {
        private boolean running;

        @Override
        public void start(Activity activity, String url, final OpeResultListener listener) {
            // A validate state of 1 already means passed, so 50 is reported at once, without
            // opening the form or setting running.
            if (SdkProvider.getInstance().user().validateState == 1) {
                listener.onResult(50, ResUtils.getString(R.string.m4399_ope_auth_logic_passed));

                return;
            }

            if (running) {
                Logger.info("///===///=== StIdCard already start, ignore this time...");
                return;
            }

            running = true;
            BindIdCardFragment.launch(activity, true,
                    OperateCenter.getInstance().getConfig().getOrientation(),
                    ResUtils.getString(R.string.m4399_ope_auth_real_name_title),
                    url,
                    false,
                    new ResultCallback<Void>() {
                        // mapState overwrites both fields before the success branch reports them,
                        // and no other branch reads them.
                        private int resultCode;
                        private String resultMessage;

                        {
                            resultCode = 51;
                            resultMessage = "";
                        }

                        @Override
                        public void onResult(AlResult<Void> result) {
                            Logger.debug("///===/// Authentication after real name: %s", result);

                            // Report the result of real name as the result of authentication.
                            if (result.success()) {
                                mapState();
                                listener.onResult(resultCode, resultMessage);
                            } else if (result.isNetworkError()) {
                                listener.onResult(result.code(), result.message());
                            } else {
                                listener.onResult(55,
                                        ResUtils.getString(R.string.m4399_ope_auth_logic_cancel));
                            }

                            // Cleared after every outcome, so the next start call opens the form
                            // again.
                            running = false;
                        }

                        // Map the real name validate state to a result code and message.
                        private void mapState() {
                            int status = SdkProvider.getInstance().user().validateState;
                            Logger.debug("***///=== map real name state: %d", status);

                            int msg;
                            if (status == 1) {
                                resultCode = 50;
                                msg = R.string.m4399_ope_auth_logic_passed;
                            } else if (status == 0) {
                                resultCode = 51;
                                msg = R.string.m4399_ope_auth_logic_rejected;
                            } else if (status == 2) {
                                resultCode = 57;
                                msg = R.string.m4399_ope_auth_logic_rejected;
                            } else {
                                resultCode = 54;
                                msg = R.string.m4399_ope_auth_logic_auditing;
                            }

                            resultMessage = ResUtils.getString(msg);
                        }
                    });
        }

    }

    interface Step {
        public void start(Activity activity, String url, OpeResultListener resultListener);
    }
}
