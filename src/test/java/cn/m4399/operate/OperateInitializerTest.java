/*
 * Drives OperateCenter.init against a stub server and records each onInitFinished report as an
 * isLogin and User pair. The tests cover login from a stored user, re-init, failure with the login
 * dialog, and cloud config failure returning to idle. They also cover how upgrade-check answers
 * lead to an upgrade dialog, the notice dialog or nothing. Asynchronous steps are awaited with
 * TestSupport.waitUntil, and dialogs are found through ShadowDialog.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.BootPaths;
import stubserver.CorePaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OperateInitializerTest {
    private StubServer server;
    /**
     * Each entry is {isLogin, user}, in the order the listener was called.
     */
    private final List<Object[]> reports = new ArrayList<>();
    private final OperateCenter.OnInitGlobalListener listener = new OperateCenter.OnInitGlobalListener() {
        @Override
        public void onInitFinished(boolean isLogin, User user) {
            reports.add(new Object[]{isLogin, user});
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void initWithStoredValidUserSucceedsWithThatUser() {
        UserModel stored = new UserModel();
        stored.state = CorePaths.signIn("1001", "Player");
        SdkProvider.getInstance().setUser(stored);
        // reset runs again after the user is stored. The assertions below show the stored user
        // surviving it.
        TestSupport.reset();

        init(new OperateConfig.Builder().setGameKey("game-1"));
        TestSupport.waitUntil(() -> !reports.isEmpty());

        assertEquals(true, reports.get(0)[0]);
        User user = (User) reports.get(0)[1];
        assertEquals("1001", user.getUid());
        assertEquals("Player", user.getName());
        assertEquals("1001", SdkProvider.getInstance().user().uid);

        // A re-init with the same key reports the current user at once.
        init(new OperateConfig.Builder().setGameKey("game-1"));
        assertEquals(2, reports.size());
        assertEquals(true, reports.get(1)[0]);
        assertEquals("1001", ((User) reports.get(1)[1]).getUid());
    }

    @Test
    public void initWithoutUserFailsAndOpensLogin() {
        init(new OperateConfig.Builder().setGameKey("game-1"));
        TestSupport.waitUntil(() -> !reports.isEmpty());
        assertEquals(false, reports.get(0)[0]);
        // Failure still reports a User object, with an empty uid rather than null.
        assertEquals("", ((User) reports.get(0)[1]).getUid());

        // The login dialog appears after the report, so it is awaited separately.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cloudConfigFailureGoesBackToIdle() {
        // The server refuses a config for an empty game key.
        init(new OperateConfig.Builder().setGameKey("").setForCloud(true));
        TestSupport.waitUntil(() -> !reports.isEmpty());
        assertEquals(false, reports.get(0)[0]);
        assertFalse(OperateInitializer.isInitialized());

        // Idle again: a second init runs and reports again.
        init(new OperateConfig.Builder().setGameKey("").setForCloud(true));
        // A second report arriving proves the failed first init left no state blocking another
        // run.
        TestSupport.waitUntil(() -> reports.size() == 2);
        assertFalse(OperateInitializer.isInitialized());
    }

    @Test
    public void upgradeCodes10501And610GoToNotice() throws Exception {
        enableUpgradeAndNotice();
        init(new OperateConfig.Builder().setGameKey("game-1"));
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        // Kept so that the second wait needs a new NoticeDialog, not the one from the first init.
        Dialog first = ShadowDialog.getLatestDialog();

        TestSupport.reset();
        // Forced before the second init, so this half covers code 610 on its own.
        answerUpgrade(610);
        init(new OperateConfig.Builder().setGameKey("game-1"));
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog
                && ShadowDialog.getLatestDialog() != first);
    }

    @Test
    public void upgradeCode200WithUpgradeShowsItsDialogThenNotice() throws Exception {
        enableUpgradeAndNotice();
        // Publishes an upgrade for game-1 (code 100000, version 9.0) so that the check finds one.
        BootPaths.publish("game-1", 100000, "9.0", "https://api.example/game.apk", "New levels");
        init(new OperateConfig.Builder().setGameKey("game-1"));
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertFalse(upgrade instanceof NoticeDialog);

        // The notice only follows once the upgrade dialog is dismissed.
        upgrade.dismiss();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
    }

    @Test
    public void otherUpgradeCodesStop() throws Exception {
        enableUpgradeAndNotice();
        AtomicInteger asked = answerUpgrade(500);
        init(new OperateConfig.Builder().setGameKey("game-1"));
        // Waits until the check was asked, then pumps the main looper 20 times at 20 ms, about 400
        // ms, giving any dialog or report time to appear.
        TestSupport.waitUntil(() -> asked.get() > 0);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(reports.isEmpty());
    }

    private static void enableUpgradeAndNotice() throws Exception {
        CorePaths.CONFIG.put("upgrade", new JSONObject().put("enabled", true));
        CorePaths.CONFIG.put("notice", new JSONObject().put("enabled", true).put("popup", true)
                .put("title", "Notice").put("content", "Welcome"));
    }

    /**
     * Makes the upgrade check answer the code; the count is how often it was asked.
     */
    @SuppressWarnings("unchecked")
    private AtomicInteger answerUpgrade(final int code) throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        Class<?> route = Class.forName("stubserver.StubServer$Route");
        // A dynamic proxy of the stub's Route type that answers every call with the fixed code and
        // message and counts how often it is called.
        Object fixed = Proxy.newProxyInstance(route.getClassLoader(), new Class<?>[]{route}, (proxy, method, args) -> {
            asked.incrementAndGet();
            return new JSONObject().put("code", code).put("message", "code " + code);
        });
        // routes is a private map of the stub server, reached by reflection so the upgrade-check
        // path can be replaced for this server only.
        Field routes = StubServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        ((Map<String, Object>) routes.get(server)).put("/openapiv2/upgrade-check.html", fixed);
        return asked;
    }

    private Activity init(OperateConfig.Builder config) {
        // Each init gets a freshly created activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().init(activity, config.build(), listener);
        return activity;
    }
}
