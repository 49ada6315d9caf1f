/*
 * Runs one-key login from preparation to finishing the shared AuthSession. prepareOneKey fetches
 * one-key data and then initializes QuickLoginSdk; checkThirdLoginSwitch asks the label endpoint
 * whether third-party login is on and initializes the SDK only if it is. login opens the SDK auth
 * page with a custom view and an account-picking dialog; a successful auth exchanges the refresh
 * token through SdkProvider, and whenever the server asks for verification the flow goes through a
 * captcha and a refresh request before checking again. Every branch after an auth result ends with
 * a call to AuthSession finish, some after dismissing it.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.AccountEntry;
import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.LoginErrorReport;
import cn.m4399.operate.OneKeyResult;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.QuickAuthDialogListener;
import cn.m4399.operate.QuickAuthListener;
import cn.m4399.operate.QuickAuthResult;
import cn.m4399.operate.QuickAuthView;
import cn.m4399.operate.QuickLoginConfig;
import cn.m4399.operate.QuickLoginInitListener;
import cn.m4399.operate.QuickLoginInitParams;
import cn.m4399.operate.QuickLoginSdk;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.StyledText;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.verify.CaptchaVerifier;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class requests data and shows UI related to one-key login.
 */
class QuickLogin {

    /**
     * Receives the captcha result together with the refresh token when the server requires
     * verification.
     */
    public static final String REFRESH_URL =
            "https://api.example/openapiv2/oauth-getinfobyrefresh.html";

    /**
     * URL used to read the third-party login switch.
     */
    private static final String LABEL_URL =
            "https://api.example/openapiv2/label-index.html";
    /**
     * SDK error code for a closed auth dialog; only this code dismisses the session before
     * finishing it.
     */
    private static final int CODE_DIALOG_CLOSED = 102;
    /**
     * Third login is disabled.
     */
    private static final int CODE_LOGIN_DISABLED = 188;

    /**
     * Initializes the SDK and then asks whether it supports this device; the init code is only
     * logged, and the result depends solely on the support check, succeeding only when that code
     * is 0.
     */
    private void initSdk(final ResultCallback<Void> result) {
        QuickLoginSdk.init(new QuickLoginInitParams()
                        .setDebug(false)
                        .setContext(Sdk.getContext()),
                new QuickLoginConfig().setAppId(SdkProvider.getInstance().getConfig().appConfig.appId),
                new QuickLoginInitListener() {
                    @Override
                    public void onInit(long errorCode, String msg) {
                        Logger.info("QuickLogin init: %s, %s", errorCode, msg);
                        QuickLoginSdk.checkSupport(new QuickLoginInitListener() {
                            @Override
                            public void onInit(long errorCode, String msg) {
                                Logger.debug("QuickLogin canSupport?:" + errorCode);
                                // The long code is narrowed to int, e.g. a support code of 0 gives
                                // a successful result with code 0 and the SDK message.
                                result.onResult(new AlResult<>((int) errorCode, errorCode == 0,
                                        msg));
                            }
                        });
                    }
                });
    }

    void prepareOneKey(final ResultCallback<OneKeyResult.OneKeyData> callback) {
        OneKeyLogin.getInstance().fetch().request(new ResultCallback<OneKeyResult.OneKeyData>() {
            @Override
            public void onResult(final AlResult<OneKeyResult.OneKeyData> result) {
                // The SDK is initialized only after the one-key data arrived; the final result
                // carries the init outcome along with the fetched data.
                if (result.success()) {
                    initSdk(new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> innerResult) {
                            callback.onResult(new AlResult<>(innerResult, result.data()));
                        }
                    });
                } else {
                    // A fetch failure is passed through unchanged and the SDK is not initialized.
                    callback.onResult(result);
                }
            }
        });
    }

    void checkThirdLoginSwitch(final ResultCallback<Void> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", SdkProvider.getInstance().user().state);
        params.put("device", SdkProvider.getInstance().getDeviceId());
        params.put("key", "sdk_third_login_swith");
        HttpClient2.getInstance().url(LABEL_URL).params(params).execute(FaceDetectResult.class,
                new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        // Three outcomes: switch on leads to SDK init; a code 200 response with
                        // the switch not equal to 1 gives code 188 with the server message;
                        // anything else, such as a network failure, gives BAD.
                        boolean showThirdParty = false;
                        if (result.success()) {
                            // third party login is on only if func_switch is set to 1
                            showThirdParty = result.data().json()
                                    .optInt("func_switch") == 1;
                        }
                        if (showThirdParty) {
                            initSdk(callback);
                        } else if (result.code() == 200) {
                            callback.onResult(new AlResult<>(CODE_LOGIN_DISABLED, false,
                                    result.message()));
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * other and change become the click handlers of the two extra buttons on the auth page built
     * by buildAuthView.
     */
    void login(final Activity activity, View.OnClickListener other, View.OnClickListener change) {
        QuickLoginSdk.login(activity, new QuickAuthListener() {
                    @Override
                    public void onAuth(long errorCode,
                                       String msg,
                                       QuickAuthResult result) {

                        // Stores "quick" as the login type before exchanging the token;
                        // OauthRequester later sends it as the source field.
                        if (errorCode == 0) {
                            Prefs.put("key_login_type", "quick");
                            // Login by obtained token.
                            loginWithToken(activity, result.getRefreshToken(), result.getAccount());
                        } else {
                            // Error 102 dismisses and then finishes; every other error only
                            // finishes.
                            if (errorCode == CODE_DIALOG_CLOSED) {
                                getAuthSession().dismiss();
                            }
                            int ret;
                            // 80200 finishes with code 1, any other error with 22.
                            if (errorCode == 80200) {
                                ret = 1;
                            } else {
                                ret = 22;
                            }
                            getAuthSession().finish(new AlResult<OauthModel>(ret, false, msg));
                        }
                    }
                },
                // this dialog lets users select one of the listed accounts
                new QuickAuthDialogListener() {
                    @Override
                    public void onShow(String hint, List<AccountEntry> accountEntries) {
                        // The cancel listener finishes the session as user-cancelled; choosing an
                        // account dismisses the dialog instead and leaves the session open for
                        // that account's login.
                        Dialog dialog =
                                new QuickAuthDialog(activity, hint, accountEntries);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getAuthSession().finish(new AlResult<OauthModel>(AccountManager.CODE_CANCELLED, false,
                                        R.string.m4399_ope_account_login_user_cancelled));
                            }
                        });
                        dialog.show();
                    }
                },
                // for setting the customized auth view.
                buildAuthView(other, change)
        );
    }

    /**
     * Builds the privacy line as a format string: spans[0] styles argument 1 in gray, and partner
     * i fills argument i+2 as a link.
     */
    private QuickAuthView buildAuthView(View.OnClickListener other,
                                        View.OnClickListener change) {
        final OneKeyResult result = OneKeyLogin.getInstance().fetch();
        JSONArray partners = result.getPartners();
        int count = partners.length();
        StringBuilder descBuilder =
                new StringBuilder(ResUtils.getString(
                        R.string.m4399_login_account_privacy_basic));
        // One slot per partner plus one; a null partner is skipped, so it gets no placeholder and
        // its slot stays null.
        StyledText.TextSpan[] spans = new StyledText.TextSpan[count + 1];
        spans[0] = new StyledText.ColorSpan(R.color.m4399_ope_color_666666);
        if (count > 0) {
            descBuilder.append(ResUtils.getString(R.string.m4399_ope_quick_auth_and));
        }

        for (int i = 0; i < count; i++) {
            JSONObject partner = partners.optJSONObject(i);
            if (partner == null) {
                continue;
            }
            // E.g. two partners append "《%2$s》、《%3$s》" after the "and" text, with spans of length
            // 3.
            if (i == 0) {
                descBuilder.append("《%").append(i + 2).append("$s》");
            } else {
                descBuilder.append("、").append("《%").append(i + 2).append("$s》");
            }
            spans[i + 1] = new StyledText
                    .LinkSpan(
                    partner.optString("name"),
                    ResUtils
                            .color(R.color.m4399_ope_color_666666),
                    partner
                            .optString("url"));
        }

        // The left extra button runs other and the right one runs change.
        return new QuickAuthView()
                .setBrand(result.getBrand())
                .setDescription(new StyledText(descBuilder.toString(), spans))
                .setButtons(new QuickAuthView.ButtonSpec[]{
                        new QuickAuthView.ButtonSpec(R.id.m4399_ope_extra_login_left, other),
                        new QuickAuthView.ButtonSpec(R.id.m4399_ope_extra_login_right, change)});
    }

    private void loginWithToken(final Activity activity, final String token,
                                final String account) {
        // Both the success and the failure of the token exchange end in a session finish, through
        // handleOauthResult or reportLoginError.
        SdkProvider.getInstance().loginByToken(token, account, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, token, account);
                } else {
                    reportLoginError(activity, result);
                }
            }
        });
    }

    /**
     * Finishes on a result that needs no verification; otherwise it runs a captcha and a refresh,
     * whose success calls this method again, so verification repeats as long as the server keeps
     * asking for it.
     */
    private void handleOauthResult(final Activity activity, AlResult<OauthModel> result, final String token,
                                   final String account) {
        OauthModel oauthModel = result.data();
        if (oauthModel.needVerify()) {
            // Verification is required before the login can finish.
            new CaptchaVerifier().verify(activity, oauthModel.verifyModel, account,
                    new ResultCallback<RetValue>() {
                        @Override
                        public void onResult(AlResult<RetValue> retValue) {
                            if (retValue.success()) {
                                refreshOauth(activity, token, account, retValue.data());
                            } else {
                                // A failed or abandoned captcha dismisses the session and finishes
                                // it with the captcha result's failure.
                                getAuthSession().dismiss();
                                getAuthSession().finish(new AlResult<OauthModel>(retValue));
                            }
                        }
                    });
        } else {
            // OAuth SUCCESS.
            getAuthSession().finish(result);
        }
    }

    /**
     * The device id is taken for the given account rather than the default one.
     */
    private void refreshOauth(final Activity activity, final String token, final String account,
                              final RetValue retValue) {

        // Pass the captcha result along with the refresh token.
        final ChainedMap params = new ChainedMap<>()
                .chain("captcha", retValue.jsonfy())
                .chain("refresh_token", token)
                .chain("device", SdkProvider.getInstance().getDeviceId(account));

        HttpClient2.getInstance().url(REFRESH_URL).params(params).execute(OauthModel.class,
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, token, account);
                        } else {
                            reportLoginError(activity, result);
                        }
                    }
                });
    }

    /**
     * Token exchange failures and refresh failures are both reported under the same event name
     * before the session is finished with the failed result.
     */
    private void reportLoginError(Activity activity, AlResult<OauthModel> result) {
        new LoginErrorReport()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .report();
        getAuthSession().finish(result);
    }

    /**
     * All branches go through this singleton, so every finish and dismiss acts on the same
     * session.
     */
    private AuthSession getAuthSession() {
        return AuthSession.getInstance();
    }
}
