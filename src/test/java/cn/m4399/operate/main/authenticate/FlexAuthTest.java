/*
 * Tests the flexible real-name check. FlexAuth.check asks the stub server for the account's auth
 * config. It answers at once with a code when the user is verified or has skipped, and otherwise
 * shows a LogicDialog built by DialogFactory, whose buttons lead to steps such as the phone page.
 * Every answer is appended to results as {code, message}, so the tests assert both the code and
 * how many answers came. AuthConfig.parse is also tested alone for how status, buttons and links
 * choose a mode and status code.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import cn.m4399.operate.Navigator;
import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.AuthPaths;
import stubserver.CorePaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlexAuthTest {
    private StubServer server;
    private Activity activity;
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        // skipStates is static and outlives a test; clearing it keeps a skip from an earlier test
        // from answering this one at once.
        FlexAuth.skipStates.clear();
        TestSupport.setGame("auth-test");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void verifiedUserPassesAtOnce() throws Exception {
        // Marks the signed-in account as verified on the stub server, keyed by the state signIn
        // returned.
        CorePaths.ACCOUNTS.get(signIn()).put("validate_state", 1);
        check();
        TestSupport.waitUntil(() -> !results.isEmpty());

        // A verified account gets code 50 without any LogicDialog being opened.
        assertEquals(50, results.get(0)[0]);
        assertFalse(ShadowDialog.getLatestDialog() instanceof LogicDialog);
    }

    @Test
    public void dialogFinishesThroughPhoneStep() {
        signIn();
        LogicDialog dialog = checkToDialog();
        assertEquals("实名认证", ((android.widget.TextView) dialog.findViewById(R.id.m4399_id_tv_dialog_title)).getText().toString());
        // The default config has no other-link button, so it stays gone.
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.m4399_ope_auth_logic_other_btn).getVisibility());
        // The main button opens the phone step, a dialog whose web view loads the stub server's
        // phone page.
        dialog.findViewById(R.id.m4399_ope_auth_logic_main_btn).performClick();

        StPhoneDialog phone = (StPhoneDialog) ShadowDialog.getLatestDialog();
        WebView webView = phone.findViewById(R.id.m4399_ope_id_webview);
        assertEquals(AuthPaths.PHONE_PAGE, shadowOf(webView).getLastLoadedUrl());
        // Calls the JavaScript bridge the page registered as bindPhoneCallback directly, as the
        // page script would.
        StPhoneDialog.JsInterface page = (StPhoneDialog.JsInterface) shadowOf(webView).getJavascriptInterface("bindPhoneCallback");
        // Result 1 is an intermediate step: the phone dialog stays open and nothing is reported.
        page.onResult(1, "sending code");
        assertTrue(phone.isShowing());
        // Result 2 ends the step. Once the main looper runs, exactly one answer has come: code 50
        // with the page's message. The user's phoneBound is 2 and the logic dialog is closed.
        page.onResult(2, "bound");
        idle();

        assertEquals(1, results.size());
        assertEquals(50, results.get(0)[0]);
        assertEquals("bound", results.get(0)[1]);
        assertEquals(2, SdkProvider.getInstance().user().phoneBound);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void skipIsRememberedForTheState() throws Exception {
        // Adds a skip button to the flexible config the stub server returns.
        AuthPaths.FLEX.put("btn_skip", new JSONObject().put("name", "跳过"));
        String state = signIn();
        // Skipping answers 53 at once and records the account's state in skipStates.
        checkToDialog().findViewById(R.id.m4399_ope_auth_logic_skip_btn).performClick();
        assertEquals(53, results.get(0)[0]);
        assertTrue(FlexAuth.skipStates.contains(state));

        check(); // answered at once, without a request
        assertEquals(2, results.size());
        // The second 53 is read without any wait, so it was delivered synchronously from the
        // remembered state.
        assertEquals(53, results.get(1)[0]);
    }

    @Test
    public void configModeAndStatusMapping() throws Exception {
        // A config with only a status maps status 1 to code 50, status 2 to 54, and any other or
        // missing status to 51. With no buttons the mode is MODE_OTHER_LINK and button is null.
        AuthConfig bare = parse(new JSONObject().put("status", 1));
        assertEquals(50, bare.status);
        assertEquals(AuthConfig.MODE_OTHER_LINK, bare.mode);
        assertNull(bare.button);
        assertEquals(54, parse(new JSONObject().put("status", 2)).status);
        assertEquals(51, parse(new JSONObject().put("status", 7)).status);
        assertEquals(51, parse(new JSONObject()).status);

        // One phone step with value u1, shared by a bind button and a close button that differ
        // only in func.
        JSONObject step = new JSONObject().put("type", "phone").put("value", "u1");
        JSONObject open = new JSONObject().put("name", "go").put("func", "bind").put("url", new JSONArray().put(step));
        JSONObject close = new JSONObject().put("name", "ok").put("func", "close").put("url", new JSONArray().put(step));
        // With one link the mode follows status and func. Status 0 or 1 gives MODE_NORMAL for
        // either func. Status 2 gives MODE_OTHER_LINK for bind and MODE_CLOSE for close, and the
        // close button keeps no firstLink.
        assertEquals(AuthConfig.MODE_NORMAL, parse(config(0, open)).mode);
        assertEquals(AuthConfig.MODE_NORMAL, parse(config(1, close)).mode);
        assertEquals(AuthConfig.MODE_OTHER_LINK, parse(config(2, open)).mode);
        AuthConfig closing = parse(config(2, close));
        assertEquals(AuthConfig.MODE_CLOSE, closing.mode);
        assertNull(closing.button.firstLink);

        // Copies open through its JSON text, so adding a second step leaves open with one.
        JSONObject two = new JSONObject(open.toString());
        two.getJSONArray("url").put(new JSONObject().put("type", "idcard").put("value", "u2"));
        // Two links under status 2 give MODE_SECOND_LINK, with the second link parsed from the
        // added idcard step.
        AuthConfig and = parse(config(2, two));
        assertEquals(AuthConfig.MODE_SECOND_LINK, and.mode);
        assertEquals("idcard", and.button.secondLink.type);

        JSONObject withOther = config(0, two);
        // An other_link entry turns status 0 with two links into MODE_OTHER_LINK, and that entry
        // is parsed into otherLink.
        withOther.getJSONObject("config").put("other_link", open);
        AuthConfig or = parse(withOther);
        assertEquals(AuthConfig.MODE_OTHER_LINK, or.mode);
        assertEquals("u1", or.otherLink.firstLink.value);
    }

    @Test
    public void logicDialogGivesOneResultAndEndsOnUserChange() throws Exception {
        signIn();
        // Uses the stub server's flexible config as the config object under status 0.
        JSONObject json = new JSONObject("{\"status\":0,\"config\":" + AuthPaths.FLEX + "}");
        AuthConfig config = parse(json);

        LogicDialog first = show(config);
        // A dialog answers only once: the first finish closes it and the second is ignored.
        first.finish(52, "a");
        first.finish(53, "b");
        assertEquals(1, results.size());
        assertFalse(first.isShowing());

        LogicDialog older = show(config);
        // Showing a second dialog replaces the first without an answer.
        LogicDialog newer = show(config);
        idle();
        assertFalse(older.isShowing()); // the newer one replaced it without a result
        assertEquals(1, results.size());

        Navigator.close(activity); // the SDK closes its windows
        idle();
        // Closing the SDK windows answers the remaining dialog with 55.
        assertEquals(55, results.get(1)[0]);
        assertFalse(newer.isShowing());

        LogicDialog last = show(config);
        // Changing the signed-in user answers 56 synchronously and closes the dialog. A later
        // click on its main button opens no phone step and gives no further answer.
        SdkProvider.getInstance().setUser(new UserModel());
        assertEquals(3, results.size());
        assertEquals(56, results.get(2)[0]);
        assertFalse(last.isShowing());
        last.findViewById(R.id.m4399_ope_auth_logic_main_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof StPhoneDialog);
        assertEquals(3, results.size());
    }

    private LogicDialog show(AuthConfig config) {
        // The cast holds for the configs passed here; the listener appends the same {code,
        // message} record as check does.
        LogicDialog dialog = (LogicDialog) DialogFactory.createDialog(activity, config, (code, message) -> results.add(new Object[]{code, message}));
        dialog.show();
        return dialog;
    }

    /**
     * Wraps a single button in a config with the given status and title t.
     */
    private static JSONObject config(int status, JSONObject button) throws Exception {
        return new JSONObject().put("status", status)
                .put("config", new JSONObject().put("title", "t").put("buttons", new JSONArray().put(button)));
    }

    private static AuthConfig parse(JSONObject json) {
        AuthConfig config = new AuthConfig();
        config.parse(json);
        return config;
    }

    private void check() {
        // Each call uses a new FlexAuth, so anything carried between calls lives in static state
        // such as skipStates.
        new FlexAuth().check(activity, (code, message) -> results.add(new Object[]{code, message}));
    }

    private LogicDialog checkToDialog() {
        check();
        // The dialog appears only after the asynchronous request, so the test polls Robolectric's
        // latest dialog.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LogicDialog);
        return (LogicDialog) ShadowDialog.getLatestDialog();
    }

    private static String signIn() {
        // Signs in uid 20001 on the stub server and returns the session state, which keys that
        // account in CorePaths.ACCOUNTS and in skipStates.
        return TestSupport.signIn("20001", "carol").state;
    }

    private static void idle() {
        // Runs everything already queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
