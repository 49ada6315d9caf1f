/*
 * Sends account requests to the OAuth endpoint and checks candidate page URLs. Both requestOauth
 * overloads post the device id and other fields to OAUTH_URL through HttpClient2 and decode an
 * OauthModel; the boolean overload also reports failures that are not network errors through
 * LoginErrorReport before passing the result on. validateUrls chains two checkUrl HEAD probes: the
 * main URL first, the backup only if the main one fails, and it returns the first reachable URL.
 * checkUrl reports each failed probe under the event name it is given.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.R;
import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.LoginErrorReport;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashMap;
import java.util.Map;

/**
 * This class makes account related requests for OAuth, etc.
 */
public class OauthRequester {

    /**
     * Shared by both requestOauth overloads; they differ only in the fields they post.
     */
    private static final String OAUTH_URL = "https://api.example/openapiv2/oauth.html";

    /**
     * Fetches the signed-in user again by its state, so a page can check that the sign-in still
     * holds.
     */
    public static void request(ResultCallback<OauthModel> listener) {
        // Uses the provider's current user, so its state field is read at call time and not cached
        // here.
        new OauthRequester().requestOauth(SdkProvider.getInstance().user(), listener);
    }

    void requestOauth(UserModel user, final ResultCallback<OauthModel> listener) {
        final Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceId());
        params.put("state", user.state);
        // Falls back to "examplevendor" when no login type is stored; QuickLogin stores "quick"
        // after a successful one-key auth, so that login then sends source=quick.
        params.put("source", Prefs.get("key_login_type", "examplevendor"));
        HttpClient2.getInstance().url(OAUTH_URL).params(params).execute(OauthModel.class, listener);
    }

    void validateUrls(
            final String mainUrl, final String backupUrl, final ResultCallback<String> callback) {
        // Probes run one after another, never in parallel: the backup probe starts only inside the
        // main probe's failure branch.
        checkUrl("login.web.validate_main", mainUrl, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    callback.onResult(new AlResult<>(AlResult.OK, mainUrl));
                } else {
                    checkUrl("login.web.validate_backup", backupUrl, new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                callback.onResult(new AlResult<>(AlResult.OK, backupUrl));
                            } else {
                                // Reached only when both probes failed, and checkUrl has already
                                // reported each failure under its own event, so nothing more is
                                // reported here.
                                callback.onResult(new AlResult<String>(23, false,
                                        R.string.m4399_ope_account_url_error));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * With isState false, no state is sent and the request relies on the usernames and device
     * fields alone; top_bar is always sent as "1".
     */
    void requestOauth(boolean isState, final ResultCallback<OauthModel> listener) {
        final Map<String, String> params = new HashMap<>();
        final SdkProvider sdk = SdkProvider.getInstance();
        params.put("device", sdk.getDeviceId());
        params.put("usernames", AccountNames.getNames());
        if (isState) {
            params.put("state", sdk.user().state);
        }
        params.put("top_bar", "1");

        HttpClient2.getInstance().url(OAUTH_URL).params(params).execute(OauthModel.class,
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        // Network errors are passed on without a report; any other failure is
                        // reported with the full request params attached as extra data.
                        if (!result.success() && !result.isNetworkError()) {
                            new LoginErrorReport()
                                    .event("login.web.request_url")
                                    .code(result.code())
                                    .message(result.message())
                                    .extra(params)
                                    .report();
                        }
                        // The listener may be null, in which case the request still runs and a
                        // failure is still reported.
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                });
    }

    /**
     * Checks whether the given url is reachable; failures are reported under the event name.
     *
     * @param event    the event name used when reporting a failure
     * @param url      the tested url
     * @param callback result callback
     */
    void checkUrl(final String event, final String url, final ResultCallback<Void> callback) {
        // A HEAD request, so only the success flag matters; the decoded FaceDetectResult is never
        // read, and the callback gets only OK or BAD.
        HttpClient2.head().url(url).execute(FaceDetectResult.class,
                new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        if (result.success()) {
                            callback.onResult(AlResult.OK);
                        } else {
                            new LoginErrorReport()
                                    .event(event)
                                    .url(url)
                                    .code(result.code())
                                    .message(result.message())
                                    .report();
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }
}
