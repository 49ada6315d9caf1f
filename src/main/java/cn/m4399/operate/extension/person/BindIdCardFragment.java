/*
 * Shows a web page for identity verification inside a corner fragment and tells a caller whether
 * verification finished. The static open() stores the launch settings in static fields, checks the
 * login through OauthRequester, and only then starts the fragment, which reads those same fields
 * back in onViewCreated and setupNavTools. The page talks to the fragment through send() on the
 * AppBridge name, which sets verified. onDestroy then either syncs the user and reports OK or
 * reports BAD. Because the callback and settings are static, a later open() replaces them for any
 * fragment still showing.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.Navigator;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthRequester;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.ResultCallback;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {

    /**
     * Set by send() when the page reports, and read in onDestroy to choose between syncing the
     * user and reporting failure.
     */
    private boolean verified;

    /**
     * Orientation handed to applyOrientation. It is -1 until open() sets it, and because it is
     * static it carries over to the fragment instance started later.
     */
    private static int orientation = -1;

    /**
     * Caller's result sink, shared by open(), syncUser() and onDestroy(). Each path that reports
     * sets it to null right after calling it, so a second report finds nothing to call.
     */
    private static ResultCallback<Void> callback;

    /**
     * Read in onViewCreated. It is true unless launch() sets it, and open() never resets it, so a
     * value set by launch() also holds for later open() calls.
     */
    private static boolean navToolsEnabled = true;

    /**
     * Theme passed to BaseCornerFragment.start, and compared in onViewCreated to decide whether
     * the orientation is applied.
     */
    private static int themeRes;
    /**
     * 0 when open() got a title and 1 when the title was null. Only mode 0 adds the back tool in
     * setupNavTools.
     */
    private static int mode;

    /**
     * Same as open() plus the nav-tools switch. The flag is written after open() has stored the
     * other settings, and onViewCreated reads it only once the fragment exists.
     */
    public static void launch(
            Activity activity,
            boolean isLandscape,
            int orientation,
            String title,
            String url,
            boolean navToolsEnabled,
            ResultCallback<Void> callback) {
        open(activity, isLandscape, orientation, title, url, callback);
        BindIdCardFragment.navToolsEnabled = navToolsEnabled;
    }

    /**
     * Called from onDestroy after a verification. It fetches the user again, pushes it into the
     * session, and reports OK to the caller as soon as the fetch succeeds, without waiting for the
     * session update. A failed fetch only shows a toast and leaves callback set.
     */
    private void syncUser() {
        SdkProvider.getInstance().fetchUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    final UserModel user = result.data();
                    SdkProvider.getInstance()
                            .getSession()
                            .update(
                                    user,
                                    false,
                                    true,
                                    new ResultCallback<AccountInfo>() {
                                        @Override
                                        public void onResult(AlResult<AccountInfo> result) {
                                            if (AccountUtils.hasError(result)) {
                                                Toaster.show(result.message());
                                            } else {
                                                if (AccountUtils.needsReset(result)) {
                                                    AccountUtils.reset();
                                                }
                                                SdkProvider.getInstance().getSession().refresh();
                                            }
                                        }
                                    });

                    if (callback != null) {
                        callback.onResult(AlResult.OK);
                        callback = null;
                    }
                } else {
                    Toaster.show(result.message());
                }
            }
        });
    }

    /**
     * Adds a single-text tool to the container, and clicking it behaves like the back button. With
     * mode 1 (no title given to open()) nothing is added.
     */
    private void setupNavTools() {
        if (mode == 0) {
            new ViewBinder(findView(R.id.m4399_ope_id_ll_container))
                    .addTool(
                            R.layout.m4399_ope_extension_nav_tools_single_text,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BindIdCardFragment.this.onBackClicked();
                                }
                            });
        }
    }

    @Override
    public void onDestroy() {
        // Example: the page sent sec:realname/updated, so verified is true and the result comes
        // later from syncUser. If the user left without verifying, BAD is reported right here.
        if (verified) syncUser();
        else if (callback != null) {
            callback.onResult(AlResult.BAD);
            callback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The page calls send() through the name AppBridge.
        webView.addBridge(this, "AppBridge");

        // Skipped for the translucent theme on API 26.
        if (themeRes != R.style.m4399_Operate_Theme_Activity_Translucent
                || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) applyOrientation(orientation);

        super.onViewCreated(view, savedInstanceState);

        if (navToolsEnabled) setupNavTools();
    }

    @Override
    protected void onBackClicked() {
        // Back reopens the navigator on the host activity and then closes this fragment. When the
        // fragment has no activity, only close() runs.
        if (getActivity() != null) Navigator.open(getActivity());
        close();
    }

    /**
     * Receives JSON messages from the page, for example {"name":"sec:realname/updated"} or
     * {"params":{"ok":"1"}}. The three named events mark verified but keep the page open. Any
     * other name whose params.ok reads "1" marks verified and closes; a numeric 1 also matches
     * because optString turns it into "1". A missing name counts as "". Malformed JSON is printed
     * and ignored.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void send(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject params = jsonObject.optJSONObject("params");
            String name = jsonObject.optString("name", "");

            if (Objects.equals("sec:abroad/realname/success", name)
                    || Objects.equals("sec:guardian/updated", name)
                    || Objects.equals("sec:realname/updated", name)) {
                verified = true;
            } else {
                if (params != null) {
                    boolean succeeded = "1".equals(params.optString("ok"));
                    if (succeeded) {
                        verified = true;
                        close();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the launch settings and checks the login first. The fragment starts only when the
     * user is valid or needs verification. Other successful responses go to
     * AccountManager.handleError without notifying the callback.
     */
    public static void open(
            final Activity activity,
            boolean isLandscape,
            int orientation,
            final String title,
            final String url,
            ResultCallback<Void> callback) {
        // These static writes happen before the login check, so the fragment started from its
        // callback reads them.
        BaseCornerFragment.fullscreen = isLandscape;
        BindIdCardFragment.callback = callback;
        BindIdCardFragment.orientation = orientation;
        // Landscape uses a fullscreen system theme. Portrait uses the translucent theme that
        // onViewCreated checks against.
        if (isLandscape) themeRes = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        else themeRes = R.style.m4399_Operate_Theme_Activity_Translucent;
        BindIdCardFragment.mode = title == null ? 1 : 0;

        final ProgressDialog loading = new ProgressDialog(activity, R.string.m4399_ope_loading);
        OauthRequester.request(
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        // The loading dialog is dismissed first on every outcome.
                        loading.dismiss();

                        if (result.success()) {
                            OauthModel oauthModel = result.data();
                            // Either a valid user or a user who still needs verification opens the
                            // page. A null model never does.
                            if ((oauthModel != null && oauthModel.userValid())
                                    || (oauthModel != null && oauthModel.needVerify()))
                                BaseCornerFragment.start(
                                        activity,
                                        BindIdCardFragment.class,
                                        mode,
                                        themeRes,
                                        title,
                                        url);
                            else
                                AccountManager.handleError(
                                        SdkProvider.getInstance().getActivity(), result.code(), result.message());
                        } else if (BindIdCardFragment.callback != null) {
                            // A failed request passes its own code and message on to the caller,
                            // unless a null callback was given or an overlapping open() has
                            // reported already.
                            BindIdCardFragment.callback.onResult(new AlResult<>(result));
                            BindIdCardFragment.callback = null;
                        }
                    }
                });
    }
}
