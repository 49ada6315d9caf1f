/*
 * Base authentication dialog that shows the configured message, main, tip, close and skip
 * controls, runs up to two cached authentication steps and reports a result to the caller's
 * listener at most once. The constructor subscribes to user changes from SdkProvider and registers
 * a close receiver; show broadcasts a per-game action so an earlier dialog dismisses itself and
 * then listens for later ones; dismiss removes all of these. Subclasses bind the main button in
 * initView and route step results into finish, which calls the listener, drops it and dismisses.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.Navigator;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AlignLinkHandler;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * 认证对话框基类
 */
class LogicDialog extends ActionDialog {
    /**
     * Built once when the class loads, from the game key, so the repeat broadcast only matches
     * dialogs registered for the same game key.
     */
    private static final String actionName = "cm.m4399.operate.LogicDialog." +
            OperateCenter.getInstance().getConfig().getGameKey();
    AuthConfig params;
    OpeResultListener listener;
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;
    /**
     * Set when the signed-in user changes; from then on useFirstStep and useSecondStep return
     * without starting a step.
     */
    private boolean userChanged;
    /**
     * Any notification carrying a UserModel ends the dialog with status 56; other payloads are
     * ignored.
     */
    private final Observer userObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof UserModel) {
                userChanged = true;
                finishWithResId(56,
                        R.string.m4399_ope_auth_logic_cancel_for_state);
            }
        }
    };
    /**
     * Registered in the constructor with Navigator's action filter; a matching broadcast ends the
     * dialog with status 55, and any error thrown while finishing is swallowed.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithResId(55,
                        R.string.m4399_ope_auth_logic_cancel_for_state);
            } catch (Throwable ignore) {
            }
        }
    };
    /**
     * Receives the action sent by a newer dialog's show and dismisses this one directly, so this
     * dialog's listener is not called.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.info("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable ignore) {
            }
        }
    };

    /**
     * A skip button also makes the dialog cancelable, while touches outside never cancel it. The
     * owner activity is set because show, dismiss, the receivers and the steps all reach it
     * through getOwnerActivity; the observer and close receiver added here are released only in
     * dismiss.
     */
    public LogicDialog(Activity host, AuthConfig params, OpeResultListener listener) {
        super(host, new AbsDialog.Builder()
                .title(params.title)
                .width(R.dimen.m4399_dialog_width_304)
                .cancelable(params.hasSkipButton())
                .layout(R.layout.m4399_ope_auth_logic_dialog));
        setCanceledOnTouchOutside(false);

        this.params = params;
        this.listener = listener;
        setOwnerActivity(host);

        Logger.debug("///=== user LogicDialog: %s", this.getClass().getName());
        SdkProvider.getInstance().addObserver(userObserver);
        host.registerReceiver(closeReceiver, Navigator.actionFilter());
    }

    private void setupCloseButton() {
        boolean hasCloseButton = params.closeButton != null;
        ImageView closeButton = (ImageView) findViewById(R.id.m4399_ope_auth_logic_close_btn);
        if (hasCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Routed through onDeny so subclasses can change the close result; the base
                    // reports 52.
                    onDeny();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    private void setupSkipButton() {
        setButtonContent(R.id.m4399_ope_auth_logic_skip_btn, params.skipButton);
        bindClick(R.id.m4399_ope_auth_logic_skip_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remember the state the user skipped.
                FlexAuth.skipStates.add(SdkProvider.getInstance().user().state);

                // Status 53 is reported after the state has been recorded.
                finish(53,
                        ResUtils.getString(R.string.m4399_ope_auth_logic_skip));
            }
        });
    }

    private void setupTipText() {
        TextView tipsText = (TextView) findViewById(R.id.m4399_ope_auth_logic_tip_tv);
        if (tipsText != null) {
            // Null or empty tips hide the view; otherwise the text is rendered as HTML.
            if (!TextUtils.isEmpty(params.tips)) {
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(Html.fromHtml(params.tips));
            } else {
                tipsText.setVisibility(View.GONE);
            }
        }
    }

    private static IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionName);

        return filter;
    }

    protected void finishWithResId(int status, int statusMsgId) {
        finish(status, ResUtils.getString(statusMsgId));
    }

    @Override
    public void dismiss() {
        // The observer goes first, then both receivers are unregistered in one try; the repeat
        // receiver exists only after show, and unregistering an unknown receiver throws, so errors
        // are swallowed and super.dismiss still runs.
        SdkProvider.getInstance().deleteObserver(userObserver);
        try {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignore) {
        }
        super.dismiss();
    }

    @Override
    protected void initView() {
        AlignTextView msgView = (AlignTextView) findViewById(R.id.m4399_ope_auth_logic_msg_tv);
        msgView.setAlignText(params.content, R.color.m4399_ope_color_de000000, 3.0f, 14);
        // Link taps inside the message are handed to AlignLinkHandler together with the owner
        // activity.
        msgView.setOnALabelClick(new ResultCallback<String>() {

            @Override
            public void onResult(AlResult<String> result) {
                AlignLinkHandler.handle(getOwnerActivity(), this, result.data());
            }
        });
        // params.button must be non-null here, since its name labels the main button in every
        // variant.
        setText(R.id.m4399_ope_auth_logic_main_btn, params.button.name);

        setupTipText();
        setupCloseButton();
        setupSkipButton();
    }

    protected void onDeny() {
        finishWithResId(52,
                R.string.m4399_ope_auth_logic_deny);
    }

    /**
     * Reports status 57 when a step config is null or no step can be created from it.
     */
    protected final void onStepError() {
        finishWithResId(57,
                R.string.m4399_ope_auth_logic_error_step);
    }

    @Override
    public void show() {
        super.show();

        // Send an action to notify other running authentication dialogs.
        try {
            // Sending before registering keeps this dialog from catching its own action, while an
            // earlier dialog of the same game key dismisses itself; failures are ignored and the
            // dialog stays shown.
            getOwnerActivity().sendBroadcast(new Intent(actionName));
            getOwnerActivity().registerReceiver(repeatReceiver, buildActionFilter());
        } catch (Throwable ignore) {
        }
    }

    /**
     * The listener is cleared after its first call, along with both cached steps, so later finish
     * calls only dismiss.
     */
    protected void finish(int status, String msg) {
        Logger.debug("===== Authenticate finished with result: %d, %s", status, msg);
        if (null != listener) {
            listener.onResult(status, msg);

            this.firstStep = null;
            this.secondStep = null;

            this.listener = null;
        }

        dismiss();
    }

    void useSecondStep(AuthConfig.ActionLink stepConfig, OpeResultListener listener) {
        // launch auth according to user's choice.
        if (userChanged) {
            return;
        }

        if (stepConfig == null) {
            onStepError();

            return;
        }

        // The step is created on first use and reused by later clicks, so a retry after a toasted
        // error runs the same step object; creation may yield null, which ends the dialog through
        // onStepError.
        if (null == secondStep) {
            secondStep = AuthStep.createStep(stepConfig);
        }
        Logger.debug("///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
        if (null != secondStep) {
            secondStep.start(getOwnerActivity(), stepConfig.value, listener);
        } else {
            onStepError();
        }
    }

    void useFirstStep(AuthConfig.ActionLink stepConfig, OpeResultListener listener) {
        // launch auth according to user's choice.
        if (userChanged) {
            return;
        }

        if (stepConfig == null) {
            onStepError();

            return;
        }

        // Same caching and null handling as the second step, kept in its own field.
        if (null == firstStep) {
            firstStep = AuthStep.createStep(stepConfig);
        }
        Logger.debug("///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
        if (null != firstStep) {
            firstStep.start(getOwnerActivity(), stepConfig.value, listener);
        } else {
            onStepError();
        }
    }

    /**
     * Does nothing when the layout lacks the view; a null button config hides it.
     */
    void setButtonContent(int id, AuthConfig.BtnBase button) {
        TextView buttonView = (TextView) findViewById(id);
        if (null == buttonView) {
            return;
        }

        if (null != button) {
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setText(button.name);
        } else {
            // If a button hasn't any usage, hide it.
            buttonView.setVisibility(View.GONE);
        }
    }
}
