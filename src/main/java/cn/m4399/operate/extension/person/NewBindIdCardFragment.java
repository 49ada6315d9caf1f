/*
 * Shows the identity verification page as an HtmlFragment inside OperateActivity with a
 * vice-dialog theme, and tells a caller once verification has been synced. open() stores the
 * callback statically and starts the fragment. onViewCreated checks the login, registers
 * AppBridge, adapts the window to the orientation and, on API 26, tries to make the activity
 * translucent. The page reports through send(), which sets verified, and onDestroy then fetches
 * the user and reports OK. Unlike BindIdCardFragment, a destroy without verification reports
 * nothing.
 */
package cn.m4399.operate.extension.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.account.OauthRequester;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.ImageTinter;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.ResultCallback;

import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Set by open() and cleared after syncUser reports OK. It stays set when the fragment closes
     * without verification.
     */
    private static ResultCallback<Void> callback;

    /**
     * Set from the bridge in send(). onDestroy reads it to decide whether syncUser runs.
     */
    private boolean verified;

    /**
     * Returned by WindowHelper.registerReceiver in onViewCreated and handed back to
     * unregisterReceiver in onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Fetches the user again after verification and pushes it into the session. It reports OK to
     * the caller as soon as the fetch succeeds, without waiting for the update's result. A failed
     * fetch shows its message and leaves callback untouched.
     */
    private void syncUser() {
        SdkProvider.getInstance().fetchUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    final UserModel user = result.data();
                    SdkProvider.getInstance()
                            .getSession()
                            .update(user, false, true, new ResultCallback<AccountInfo>() {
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

    @Override protected int getLayoutId() {
        return R.layout.m4399_ope_uc_new_bind_id_layout;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The layout flags are applied only once the base fragment signals it is ready. They are
        // skipped if the fragment has no activity by then.
        whenReady(new ResultCallback<Void>() {
            @Override public void onResult(AlResult<Void> data) {
                if (getActivity() != null) {
                    getActivity().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    );
                }
            }
        });
    }

    /**
     * Passing 0 and 0 turns off the activity's exit transition animation.
     */
    @Override public void exit() {
        super.exit();
        if (getActivity() != null) getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        // syncUser starts before the base teardown. Its callbacks use only SDK state, Toaster and
        // the static callback, not this fragment's views.
        if (verified) {
            syncUser();
        }
        super.onDestroy();
        WindowHelper.unregisterReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Turns off the enter animation. setTranslucent then acts only on API 26.
        if (getActivity() != null)getActivity().overridePendingTransition(0, 0);
        setTranslucent(getActivity());
        // The login check runs alongside page setup. An invalid user closes the fragment, with
        // codes 606 to 609 routed to handleError and other codes toasted.
        OauthRequester.request(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                if (model == null || !model.userValid()) {
                    NewBindIdCardFragment.this.close();
                    if (result.code() != 606
                            && result.code() != 607
                            && result.code() != 608
                            && result.code() != 609) {
                        Toaster.show(result.message());
                    } else {
                        AccountManager.handleError(SdkProvider.getInstance().getActivity(), result.code(), result.message());
                    }
                }
            }
        });

        // Exposes send() to the page under the name AppBridge.
        webView.addBridge(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);

        // Registered with a null second argument and the tag vice. The result is kept so onDestroy
        // can unregister it.
        receiver = WindowHelper.registerReceiver(getActivity(), null, "vice");
        // In landscape, both close icons are hidden, the corners are flattened, and the window is
        // stretched.
        if (!OperateCenter.getInstance().getConfig().isPortrait()) {
            ImageView imageView = (ImageView) findView(R.id.m4399_ope_id_iv_close);
            imageView.setVisibility(View.GONE);
            ImageView imageViewPlaceHolder = (ImageView) findView(R.id.m4399_ope_id_iv_placeholder_close);
            imageViewPlaceHolder.setVisibility(View.GONE);
            CornerLinearLayout container = (CornerLinearLayout) findView(R.id.m4399_ope_id_cl_placeholder_container);
            container.setFlat(true);
            container = (CornerLinearLayout) findView(R.id.m4399_ope_id_cl_container);
            container.setFlat(true);

            if (getActivity() != null) {
                WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else WindowHelper.fitPortrait(getActivity());

        ImageTinter.tint(
                ((ImageView) findView(R.id.m4399_id_iv_cpb)),
                ResUtils.color(R.color.m4399_ope_color_c6c6c6),
                1);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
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

    public static void open(
            final Activity activity,
            final String title,
            final String url,
            ResultCallback<Void> callback) {

        // Stored before the start call, so the new fragment instance and syncUser share it. A
        // second open() replaces a callback that was never answered.
        NewBindIdCardFragment.callback = callback;

        // Mode 0 with the vice-dialog theme, hosted in OperateActivity.
        HtmlFragment.builder().fragment(NewBindIdCardFragment.class)
                .title(title)
                .mode(0)
                .url(url)
                .start(activity, R.style.m4399_Operate_ViceDialog_Theme, OperateActivity.class);
    }

    /**
     * Acts only on API 26. It clears the window and decor backgrounds, then calls the hidden
     * Activity methods getActivityOptions and convertToTranslucent through reflection. The
     * listener type is found by scanning Activity's nested classes for a simple name containing
     * TranslucentConversionListener, and null is passed as the listener. Any failure is printed
     * and ignored, which leaves only the background changes in place.
     */
    @SuppressWarnings("JavaReflectionMemberAccess") private void setTranslucent(Activity activity) {// O兼容处理
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            @SuppressLint("SoonBlockedPrivateApi")
            Method method =
                    Activity.class.getDeclaredMethod("getActivityOptions");
            method.setAccessible(true);
            Object options = method.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> listenerClass = null;
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    listenerClass = clazz;
                }
            }
            method =
                    Activity.class.getDeclaredMethod(
                            "convertToTranslucent", listenerClass, ActivityOptions.class);
            method.setAccessible(true);
            method.invoke(activity, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
