/*
 * Builds the authentication dialog that matches AuthConfig.mode and wires each variant's main
 * button to authentication steps. createDialog picks one of four LogicDialog subclasses for modes
 * 1 to 4 and falls back to a plain confirm dialog for any other mode. Each subclass runs the base
 * initView first and then binds its buttons, whose clicks start steps through useFirstStep or
 * useSecondStep. The step listeners decide the outcome: in the step-running variants, the final
 * step's 50 or 54 finishes the dialog, 55 is ignored, and any other status is toasted while the
 * dialog stays open.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class DialogFactory {
    /**
     * The mode is checked in the order 3, 4, 2, 1, so for example mode 4 yields an OrDialog; any
     * other value, such as 0 or 5, gets the missing-config dialog, so the caller always receives a
     * dialog.
     */
    static AbsDialog createDialog(Activity host, AuthConfig config, OpeResultListener listener) {
        if (config.mode == 3) {
            return new AndDialog(host, config, listener);
        } else if (config.mode == 4) {
            return new OrDialog(host, config, listener);
        } else if (config.mode == 2) {
            return new UnaryDialog(host, config, listener);
        } else if (config.mode == 1) {
            return new AuditDialog(host, config, listener);
        }

        return createMissingConfigDialog(host, listener);
    }

    /**
     * The listener learns of the failure only when this dialog is dismissed, by whatever path, and
     * gets status 57 with the same text the dialog shows.
     */
    private static AbsDialog createMissingConfigDialog(Activity host,
            final OpeResultListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(host, new AbsDialog.Builder()
                .message(R.string.m4399_ope_auth_logic_miss_config));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onResult(57,
                        ResUtils.getString(R.string.m4399_ope_auth_logic_miss_config));
            }
        });

        return dialog;
    }

    /**
     * Offers two alternative routes: the main button runs the first link of params.button through
     * the first-step slot, and the other button runs the first link of params.otherLink through
     * the second-step slot, so each route keeps its own cached step.
     */
    private static class OrDialog extends LogicDialog {

        public OrDialog(Activity host, AuthConfig params, OpeResultListener listener) {
            super(host, params, listener);
        }

        private void setupOtherButton() {
            setButtonContent(R.id.m4399_ope_auth_logic_other_btn, params.otherLink);

            // When the extra button is shown, the main button's top margin becomes 4dp; this
            // happens only if its layout params carry margins, otherwise the layout is left as it
            // is.
            if (params.otherLink != null) {
                TextView mainBtn = (TextView) findViewById(R.id.m4399_ope_auth_logic_main_btn);
                ViewGroup.LayoutParams lp = mainBtn.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.topMargin = ResUtils.dip2px(4.0f);

                    mainBtn.setLayoutParams(mlp);
                }
            }

            bindClick(R.id.m4399_ope_auth_logic_other_btn, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    useSecondStep(params.otherLink.firstLink, createOtherListener());
                }
            });
        }

        /**
         * Both buttons share this handling: 50 and 54 finish the dialog with that status, 55
         * leaves it open without a message, and any other status is toasted so the user can try
         * again.
         */
        private OpeResultListener createOtherListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int status, String msg) {
                    Logger.debug("///=== OrDialog AuthStep: %s, %s", status, msg);
                    if (50 == status) {
                        finish(status, msg);
                    } else if (54 == status) {
                        finish(status, msg);
                    } else if (55 != status) {
                        Toaster.show(msg);
                    }
                }
            };
        }

        @Override
        protected void initView() {
            super.initView();
            // Runs after the base setup so texts, close and skip buttons are in place before the
            // other button is shown or hidden.
            setupOtherButton();

            bindClick(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    useFirstStep(params.button.firstLink, createOtherListener());
                }
            });
        }
    }

    /**
     * Both steps must pass: the second step of params.button starts only after the first one
     * reports 50.
     */
    private static class AndDialog extends LogicDialog {

        public AndDialog(Activity host, AuthConfig params, OpeResultListener listener) {
            super(host, params, listener);
        }

        @Override
        protected void initView() {
            super.initView();

            bindClick(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    useFirstStep(params.button.firstLink, new OpeResultListener() {

                        @Override
                        public void onResult(int status, String msg) {
                            Logger.debug("///=== AndDialog AuthStep useFirstStep: %s, %s",
                                    status, msg);
                            // Trace: first step 50 starts params.button.secondLink; if that also
                            // reports 50, finish(50) closes the dialog. A first-step 54 finishes
                            // at once without the second step, 55 stays silent, and other statuses
                            // are toasted while the dialog waits for another click.
                            if (50 == status) {
                                useSecondStep(params.button.secondLink, new OpeResultListener() {

                                    @Override
                                    public void onResult(int status, String msg) {
                                        Logger.debug("///=== AndDialog AuthStep useSecondStep: %s, %s",
                                                status, msg);
                                        if (50 == status
                                                || 54 == status) {
                                            finish(status, msg);
                                        } else if (55 != status) {
                                            Toaster.show(msg);
                                        }
                                    }
                                });
                            } else if (54 == status) {
                                finish(54, msg);
                            } else if (55 != status) {
                                Toaster.show(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Single-step variant: only the first link of params.button runs, and its status alone decides
     * the outcome.
     */
    private static class UnaryDialog extends LogicDialog {

        public UnaryDialog(Activity host, AuthConfig params, OpeResultListener listener) {
            super(host, params, listener);
        }

        @Override
        protected void initView() {
            super.initView();

            bindClick(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    useFirstStep(params.button.firstLink, new OpeResultListener() {

                        @Override
                        public void onResult(int status, String msg) {
                            Logger.debug("///=== UnaryDialog AuthStep firstStep: %s, %s",
                                    status, msg);
                            if (50 == status
                                    || 54 == status) {
                                finish(status, msg);
                            } else if (55 != status) {
                                Toaster.show(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs no step at all; the main button and the close button both end the dialog with status 54
     * and the auditing text.
     */
    private static class AuditDialog extends LogicDialog {

        public AuditDialog(Activity host, AuthConfig params, OpeResultListener listener) {
            super(host, params, listener);
        }

        @Override
        protected void initView() {
            super.initView();

            bindClick(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithResId(54,
                            R.string.m4399_ope_auth_logic_auditing);
                }
            });
        }

        /**
         * Replaces the base deny result of 52 so closing reports the same 54 as the main button;
         * the skip button set up by the base class still reports 53.
         */
        @Override
        protected void onDeny() {
            finishWithResId(54,
                    R.string.m4399_ope_auth_logic_auditing);
        }
    }
}
