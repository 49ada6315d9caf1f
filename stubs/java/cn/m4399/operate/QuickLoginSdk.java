// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt). It shows a simple auth
// page; its login button asks the server stand-in for this device's phone number accounts and tokens, and hands
// the token to the app's QuickAuthListener (or lets the app choose when several accounts are bound).
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLoginSdk {
    private static final String TOKEN_URL = "https://api.example/openapiv2/onekey-token.html";
    private static final int CODE_PAGE_CLOSED = 102;
    private static final int CODE_NOT_INITIALIZED = 80000;

    private static Context context;
    private static String appId;

    public static void init(QuickLoginInitParams params, QuickLoginConfig config,
                            QuickLoginInitListener listener) {
        context = params.context;
        appId = config.appId;
        listener.onInit(0, "init ok");
    }

    /**
     * Supported once init got a context and an app id.
     */
    public static void checkSupport(QuickLoginInitListener listener) {
        if (context == null || TextUtils.isEmpty(appId)) {
            listener.onInit(CODE_NOT_INITIALIZED, "not initialized");
        } else {
            listener.onInit(0, "supported");
        }
    }

    public static void login(Activity activity, final QuickAuthListener authListener,
                             final QuickAuthDialogListener dialogListener, QuickAuthView view) {
        final Dialog page = new Dialog(activity);
        page.requestWindowFeature(Window.FEATURE_NO_TITLE);
        page.setContentView(R.layout.m4399_ope_quick_login_page);
        view.bind(page);
        page.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                authListener.onAuth(CODE_PAGE_CLOSED, "auth page closed", null);
            }
        });
        page.findViewById(R.id.m4399_ope_id_btn_quick_login).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        page.dismiss();
                        requestToken(authListener, dialogListener);
                    }
                });
        page.show();
    }

    private static void requestToken(final QuickAuthListener authListener,
                                     final QuickAuthDialogListener dialogListener) {
        String device = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        HttpClient2.getInstance().url(TOKEN_URL)
                .param("app_id", appId)
                .param("device", device)
                .execute(TokenAnswer.class, new ResultCallback<TokenAnswer>() {
                    @Override
                    public void onResult(AlResult<TokenAnswer> result) {
                        if (!result.success()) {
                            authListener.onAuth(result.code(), result.message(), null);
                            return;
                        }
                        JSONArray accounts = result.data().accounts;
                        List<AccountEntry> entries = new ArrayList<>();
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject account = accounts.optJSONObject(i);
                            entries.add(new AccountEntry(account.optString("name"), account.optString("avatar"),
                                    new QuickAuthResult(account.optString("account"), account.optString("token")),
                                    authListener));
                        }
                        if (entries.size() == 1) {
                            entries.get(0).login();
                        } else {
                            dialogListener.onShow(result.data().hint, entries);
                        }
                    }
                });
    }

    private static class TokenAnswer implements JsonResponseHandler {
        String hint;
        JSONArray accounts;

        @Override
        public boolean isSuccess(int stateCode, JSONObject json) {
            JSONObject result = json.optJSONObject("result");
            return json.optInt("code") == 200 && result != null
                    && result.optJSONArray("accounts") != null
                    && result.optJSONArray("accounts").length() > 0;
        }

        @Override
        public void parse(JSONObject data) {
            hint = data.optString("hint");
            accounts = data.optJSONArray("accounts");
        }
    }
}
