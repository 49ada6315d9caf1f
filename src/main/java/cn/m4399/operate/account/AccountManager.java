/*
 * Drives sign-in. login starts a fresh AuthSession, then asks in turn for the third-login switch
 * and the one-key data; any failure on that path falls back to the web login, which requests the
 * page urls, checks them and shows the one that answers in a LoginPage. The page's script hands
 * back a state, a second oauth request turns it into a full user, and the session's finish ends
 * the login once, whichever path got there. logout and handleError build on these for sign-out and
 * for server error codes.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OneKeyResult;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The one account manager: login, logout and the account errors the user-center pages pass on.
 */
public class AccountManager {
    /**
     * The login page reaches LoginPage through this name.
     */
    static final String LOGIN_BRIDGE = "loginBridge";
    /**
     * Reported when the user closes the login page.
     */
    static final int CODE_CANCELLED = 18;

    /**
     * Starts a new login. With the server's third-login switch on and the one-key data loaded,
     * it is the carrier one-key sign-in, whose extra buttons lead to the web login; otherwise it
     * is the web login.
     */
    public static void login(final Activity activity) {
        // Starting the session closes the UI of any earlier login and marks it finished, so that
        // login's late callbacks can no longer end anything.
        final AuthSession session = AuthSession.start();
        final QuickLogin quickLogin = new QuickLogin();
        // One listener serves both of QuickLogin's fallback buttons, each leading to the web login
        // within this same session.
        final View.OnClickListener webLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webLogin(activity, session);
            }
        };
        quickLogin.checkThirdLoginSwitch(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Any unsuccessful answer, whatever its cause, sends the user to the web login
                // instead.
                if (!result.success()) {
                    webLogin(activity, session);
                    return;
                }
                quickLogin.prepareOneKey(new ResultCallback<OneKeyResult.OneKeyData>() {
                    @Override
                    public void onResult(AlResult<OneKeyResult.OneKeyData> result) {
                        if (!result.success()) {
                            webLogin(activity, session);
                        } else if (!session.finished) {
                            quickLogin.login(activity, webLogin, webLogin);
                        }
                    }
                });
            }
        });
    }

    /**
     * Signs the user out: the provider's user becomes empty (its observers get the empty model)
     * and the stored state is cleared.
     *
     * @param clearLoginType also forget how the user signed in (the "source" of later requests)
     */
    public static void logout(boolean clearLoginType) {
        if (clearLoginType) {
            // The login type is set to an empty string rather than removed; the user is replaced
            // below in either case.
            Prefs.put("key_login_type", "");
        }
        SdkProvider.getInstance().setUser(new UserModel());
    }

    /**
     * Codes 606 to 609 mean the user's sign-in is no longer good: the message is shown, the user
     * is signed out and the login opens again. Any other code only shows the message.
     */
    public static void handleError(Activity activity, int code, String message) {
        Toaster.show(message);
        // Both ends are included: 605 and 610 only show the message, while 606 through 609 also
        // sign out and restart the login.
        if (code >= 606 && code <= 609) {
            logout(true);
            login(activity);
        }
    }

    /**
     * Asks the server for the login page, shows the page that answers (its main url or the
     * backup) and fetches the user whose state the page hands back.
     */
    private static void webLogin(final Activity activity, final AuthSession session) {
        final OauthRequester requester = new OauthRequester();
        // Whether a valid user is already signed in is sent along with the page request.
        requester.requestOauth(SdkProvider.getInstance().user().isValid(),
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            // A failed page request ends the session, which reports the failure.
                            session.finish(result);
                            return;
                        }
                        requester.validateUrls(result.data().loginUrl, result.data().backupUrl,
                                new ResultCallback<String>() {
                                    @Override
                                    public void onResult(AlResult<String> url) {
                                        if (url.success()) {
                                            session.show(new LoginPage(activity, url.data(), session));
                                        } else {
                                            // The url failure is rewrapped as an AlResult of
                                            // OauthModel, the type finish takes.
                                            session.finish(new AlResult<OauthModel>(url));
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * The web login page. Its script calls window.loginBridge.onLogin(state) once the user has
     * signed in; closing the page cancels the login.
     */
    static class LoginPage extends HtmlDialog {

        private final AuthSession session;

        LoginPage(Activity activity, String url, AuthSession session) {
            super(activity, url, 1, new AbsDialog.Builder().cancelable(true));
            this.session = session;
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling ends the session with CODE_CANCELLED; once the session has
                    // already finished, for example after a successful onLogin, this call is
                    // ignored.
                    LoginPage.this.session.finish(new AlResult<OauthModel>(CODE_CANCELLED,
                            false, R.string.m4399_ope_account_login_user_cancelled));
                }
            });
        }

        @Override
        protected void initContent() {
            super.initContent();
            // The bridge is added after the parent has set up the web view, under the name the
            // page's script calls.
            webView.addBridge(this, LOGIN_BRIDGE);
        }

        /**
         * Called from the page's thread; the user is fetched on the main thread.
         */
        @JavascriptInterface
        public void onLogin(final String state) {
            // Calls through a JavaScript interface arrive off the main thread, so the work moves
            // to the main looper before any request or UI change.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UserModel user = new UserModel();
                    // Only the state is set; the answer to the second request supplies the fields
                    // finish turns into the signed-in user.
                    user.state = state;
                    new OauthRequester().requestOauth(user, new ResultCallback<OauthModel>() {
                        @Override
                        public void onResult(AlResult<OauthModel> result) {
                            session.finish(result);
                        }
                    });
                }
            });
        }
    }
}
