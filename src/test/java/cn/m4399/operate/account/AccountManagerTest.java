/*
 * Drives the SDK's account flows against a StubServer: one-key and web login opened by init,
 * logout, error codes 606 to 609 and the third-login switch check. Each test starts the server,
 * resets shared state through TestSupport, installs an empty UserModel and attaches a fresh
 * activity to SdkProvider. The static AccountPaths.THIRD_LOGIN field chooses which login page init
 * opens: 1 gives the one-key page and 0 the web page. Helpers poll asynchronous results with
 * TestSupport.waitUntil and read the current user from SdkProvider.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.AccountPaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private StubServer server;
    private Activity activity;
    /**
     * Set by the init listener; null means init has not reported yet, which is what init() waits
     * on.
     */
    private Boolean initSuccess;
    private User initUser;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        // An empty UserModel means nobody is signed in, so init must report failure before the
        // login page opens.
        SdkProvider.getInstance().setUser(new UserModel());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkProvider.getInstance().attach(activity);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void oneKeyLoginEndsWithValidUser() {
        init(1);
        // The login page appears asynchronously, so the test waits for a showing dialog that holds
        // the quick-login button.
        Dialog page = waitForDialog(R.id.m4399_ope_id_btn_quick_login);
        page.findViewById(R.id.m4399_ope_id_btn_quick_login).performClick();

        // The login that init opened reaches the game's init listener with the signed-in user.
        TestSupport.waitUntil(() -> Boolean.TRUE.equals(initSuccess));
        // Only the name's prefix is fixed by the test, and the User handed to the listener must
        // carry the same name as the stored UserModel.
        assertTrue(user().name.startsWith("u138"));
        assertEquals(user().name, initUser.getName());
    }

    @Test
    public void webLoginThroughPageBridgeEndsWithValidUser() throws Exception {
        init(0);
        Dialog page = waitForDialog(R.id.m4399_ope_id_webview);
        WebView webView = page.findViewById(R.id.m4399_ope_id_webview);

        // What the page does: the user signs in on it and its script hands the state over.
        String html = get(shadowOf(webView).getLastLoadedUrl() + "&username=alice&password=pw");
        // The page's HTML must contain an onLogin call with a word-character state; group 1
        // captures that state, and the whole HTML becomes the failure message if no call is found.
        Matcher state = Pattern.compile("onLogin\\(\"(\\w+)\"\\)").matcher(html);
        assertTrue(html, state.find());
        ((AccountManager.LoginPage) shadowOf(webView).getJavascriptInterface(AccountManager.LOGIN_BRIDGE))
                .onLogin(state.group(1));

        // onLogin completes the sign-in asynchronously; once the user is valid, the login dialog
        // must also be closed.
        TestSupport.waitUntil(() -> user().isValid());
        assertEquals("alice", user().name);
        assertFalse(page.isShowing());
    }

    @Test
    public void logoutClearsUser() {
        signIn();
        // The observer records each notification argument, so seen.get(0) is the first UserModel
        // that SdkProvider publishes after logout.
        List<Object> seen = new ArrayList<>();
        Observer observer = (o, arg) -> seen.add(arg);
        SdkProvider.getInstance().addObserver(observer);

        AccountManager.logout(true);

        // The observer is removed before the assertions because SdkProvider is one shared instance
        // that later tests also change.
        SdkProvider.getInstance().deleteObserver(observer);
        assertFalse(user().isValid());
        assertFalse(((UserModel) seen.get(0)).isValid());
    }

    @Test
    public void errors606To609LogOutAndOpenLogin() {
        // With THIRD_LOGIN at 0, the login that an error opens is the web page, which is awaited
        // after the loop.
        AccountPaths.THIRD_LOGIN = 0;
        for (int code = 606; code <= 609; code++) {
            // The test signs in again in every round because the previous error code logged the
            // user out.
            signIn();
            AccountManager.handleError(activity, code, "expired " + code);
            assertEquals("expired " + code, ShadowToast.getTextOfLatestToast());
            assertFalse(user().isValid());
        }
        // The web-login dialog opened by the errors must be showing by now.
        waitForDialog(R.id.m4399_ope_id_webview);

        signIn();
        // 605 is outside the 606 to 609 range: its message is still toasted, but the user stays
        // signed in.
        AccountManager.handleError(activity, 605, "other");
        assertEquals("other", ShadowToast.getTextOfLatestToast());
        assertTrue(user().isValid());
    }

    @Test
    public void thirdLoginSwitchOutcomes() {
        init(0); // loads the config whose app id the one-key init needs
        // Each THIRD_LOGIN value makes the server answer the switch check differently: 1 succeeds,
        // and 0 fails with code 188 and the message below.
        AccountPaths.THIRD_LOGIN = 1;
        assertTrue(checkSwitch().success());

        AccountPaths.THIRD_LOGIN = 0;
        AlResult<Void> off = checkSwitch();
        assertEquals(188, off.code());
        assertEquals("third login is off", off.message());

        // With operate.server pointed away from the running server, the check must fail with
        // AlResult.BAD's code.
        System.setProperty("operate.server", "http://127.0.0.1:1");
        assertEquals(AlResult.BAD.code(), checkSwitch().code());
    }

    /**
     * Starts the SDK with the chosen THIRD_LOGIN value and blocks until the listener reports,
     * which with no stored user must be false; the login page opens afterwards and is awaited by
     * the caller.
     */
    private void init(int thirdLogin) {
        AccountPaths.THIRD_LOGIN = thirdLogin;
        OperateConfig config = new OperateConfig.Builder().setGameKey("account-test").build();
        OperateCenter.getInstance().init(activity, config, (ok, user) -> {
            initSuccess = ok;
            initUser = user;
        });
        TestSupport.waitUntil(() -> initSuccess != null);
        assertFalse(initSuccess);
    }

    /**
     * QuickLogin answers through a callback, so the result is passed through an AtomicReference
     * that the test thread polls until it is set.
     */
    private static AlResult<Void> checkSwitch() {
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        new QuickLogin().checkThirdLoginSwitch(result::set);
        TestSupport.waitUntil(() -> result.get() != null);
        return result.get();
    }

    /**
     * Polls until the newest dialog is showing and contains viewId, so a dialog left from an
     * earlier step without that view is not taken for the awaited one.
     */
    private static Dialog waitForDialog(int viewId) {
        TestSupport.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void signIn() {
        TestSupport.signIn("10001", "bob");
    }

    private static UserModel user() {
        return SdkProvider.getInstance().user();
    }

    /**
     * Fetches the URL directly, as the page's browser would, and returns the body decoded as
     * UTF-8.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
