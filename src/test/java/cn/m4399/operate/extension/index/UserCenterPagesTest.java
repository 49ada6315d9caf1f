/*
 * Tests the pages that UserCenterJsInterface opens: bind phone, change password, cancel account
 * and bind ID card, and how each one reports outcomes and ends the session. Setup starts the
 * server and signs in as 601 through FabControllerTest's start and login. It then builds the
 * bridge, whose consumer adds every AlResult to outcomes. Tests call the bridge as a page's script
 * would and reach each dialog's JavaScript interface through the web view's shadow. They idle the
 * main looper so posted UI work runs before asserting.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabControllerTest;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserCenterPagesTest {
    private StubServer server;
    private Activity activity;
    /**
     * Every report from the bridge is appended, so its size counts reports; for example, exactly
     * one is expected when the ID card page is opened twice.
     */
    private final List<AlResult<Void>> outcomes = new ArrayList<>();
    private UserCenterJsInterface bridge;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FabControllerTest.start(activity);
        FabControllerTest.login("601");
        bridge = new UserCenterJsInterface(activity, new AlWebView(activity), new Dialog(activity), "",
                outcomes::add);
    }

    @After
    public void tearDown() {
        SdkProvider.getInstance().setUser(new UserModel());
        TestSupport.stopServer(server);
    }

    @Test
    public void bindPhoneReportsBoundResult() {
        // The dialog must load exactly the given URL, and its bindPhoneCallback interface is the
        // dialog itself.
        bridge.openBindPhone(page("bindPhone"), "绑定手机");
        BindPhoneDialog dialog = (BindPhoneDialog) latest();
        AlWebView webView = dialog.findViewById(R.id.m4399_ope_id_webview);
        assertEquals(page("bindPhone"), shadowOf(webView).getLastLoadedUrl());

        ((BindPhoneDialog) shadowOf(webView).getJavascriptInterface("bindPhoneCallback")).onResult(1, "13800000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(BindPhoneDialog.RESULT_BOUND, dialog.resultCode);
        assertTrue(outcomes.get(0).success());
    }

    @Test
    public void changePasswordSuccessConfirmsThenLogsOut() {
        bridge.openChangePassword(page("pwd"), "修改密码");
        ChangePasswordDialog dialog = (ChangePasswordDialog) latest();
        assertEquals("修改密码", ((TextView) dialog.findViewById(R.id.m4399_ope_id_tv_title)).getText().toString());
        WebView webView = dialog.findViewById(R.id.m4399_ope_id_webview);
        // Loading the page with result=success and firing onPageFinished by hand is how the page
        // reports success, which opens a confirmation dialog.
        webView.loadUrl(page("pwd") + "&result=success");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());

        Dialog confirm = latest();
        assertTrue(confirm != dialog && confirm.isShowing());
        // The user stays valid until the confirmation's right button is clicked; after that the
        // session ends and the password dialog closes.
        assertTrue(SdkProvider.getInstance().user().isValid());
        confirm.findViewById(R.id.m4399_id_btn_dialog_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkProvider.getInstance().user().isValid());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelAccountTellsLoginTypeThenLogsOut() {
        // The stored login type is what the AppBridge interface must hand to the page.
        Prefs.put("key_login_type", "qq");
        bridge.openCancelAccount(page("cancel"), "注销账号");
        CancelAccountHtmlDialog dialog = (CancelAccountHtmlDialog) latest();
        WebView webView = dialog.findViewById(R.id.m4399_ope_id_webview);
        CancelAccountHtmlDialog appBridge = (CancelAccountHtmlDialog) shadowOf(webView).getJavascriptInterface("AppBridge");
        assertEquals("qq", appBridge.getLoginType());

        // The page's logout call must end the session once the looper runs.
        appBridge.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkProvider.getInstance().user().isValid());
    }

    @Test
    public void verifiedIdCardSyncsUserThenReportsOk() {
        bridge.openBindIdCard(page("idCard"), "实名认证");
        // The ID card page opens through an activity intent, so the test waits for it and builds
        // OperateActivity from it to reach the fragment.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        BindIdCardFragment page = (BindIdCardFragment) ((FragmentActivity) host.get())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);

        // Params ok "1" finishes the host, but the outcome arrives only after the activity is
        // destroyed, and the synced user keeps uid 601.
        page.send("{\"params\":{\"ok\":\"1\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.get().isFinishing());
        assertTrue(outcomes.isEmpty());
        host.destroy();
        TestSupport.waitUntil(() -> !outcomes.isEmpty());
        assertTrue(outcomes.get(0).success());
        assertEquals("601", SdkProvider.getInstance().user().uid);
    }

    @Test
    public void idCardOpenedTwiceOfflineReportsOneFailure() throws Exception {
        String url = page("idCard");
        // With operate.server pointed away from the running server, both quick opens fail their
        // checks, yet only one failure may be reported.
        System.setProperty("operate.server", "http://127.0.0.1:1");
        bridge.openBindIdCard(url, "实名认证");
        bridge.openBindIdCard(url, "实名认证"); // a second tap before the first check answers
        TestSupport.waitUntil(() -> !outcomes.isEmpty());
        // About a second of idling (50 rounds of 20 ms) gives the second failure time to report,
        // which it must not do.
        for (int i = 0; i < 50; i++) { // the second check fails as well
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, outcomes.size());
        assertFalse(outcomes.get(0).success());
    }

    @Test
    public void badUserClosesPageAnd606To609LogOut() {
        // A state the server never issued makes the page's check answer with an error code in the
        // 606 to 609 range, so the page closes and the user is signed out.
        UserModel stale = new UserModel();
        stale.uid = "602";
        stale.state = "not-issued";
        SdkProvider.getInstance().setUser(stale);
        bridge.openBindPhone(page("bindPhone"), "绑定手机");
        Dialog dialog = latest();
        TestSupport.waitUntil(() -> !dialog.isShowing());
        assertFalse(SdkProvider.getInstance().user().isValid()); // 606: signed out

        FabControllerTest.login("603");
        // A network failure then closes the change-password page too, but the user stays signed
        // in.
        System.setProperty("operate.server", "http://127.0.0.1:1");
        bridge.openChangePassword(page("pwd"), "修改密码");
        // Picks the newest ChangePasswordDialog among the shown dialogs, instead of whatever
        // dialog was shown last.
        Dialog second = latest(ChangePasswordDialog.class);
        TestSupport.waitUntil(() -> !second.isShowing());
        assertTrue(SdkProvider.getInstance().user().isValid()); // a network failure only shows its message
    }

    private Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Walks every shown dialog in order, keeps the last instance of type, and returns null if none
     * matches.
     */
    private static Dialog latest(Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            found = type.isInstance(dialog) ? dialog : found;
        }
        return found;
    }

    /**
     * Page URLs are built from this test's running server, so requests from the pages reach it.
     */
    private String page(String name) {
        return server.url() + "/openapiv2/uc-page.html?name=" + name;
    }
}
