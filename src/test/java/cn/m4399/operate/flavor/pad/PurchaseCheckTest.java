/*
 * Drives the tablet purchase check end to end under Robolectric. Init of the operate center, with
 * a stub-server config whose pad_check is enabled, opens an OperateActivity. That page sends a
 * paid-check intent to the installed game box package and holds init back until a result arrives.
 * The tests feed results back through the shadow activity and advance the main looper clock, then
 * inspect the init listener's reports list and the play-time reports the stub server recorded.
 * setUp prepares the config, the stored user and the installed box package before any test calls
 * startCheck.
 */
package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.BootPaths;
import stubserver.CorePaths;
import stubserver.StubServer;

/**
 * The tablet purchase check, started by init when the game's config enables it. The game box app
 * answers the paid check through the activity result.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {
    /**
     * Action that every request from the check page must carry; nextPaidCheck asserts it on each
     * started-for-result intent.
     */
    private static final String PAID_CHECK = "com.m4399.gamecenter.action.CHECK_GAME_PAID";

    private StubServer server;
    private Activity game;
    /**
     * Each entry is one onInitFinished call, stored as {isLogin, user}. It stays empty as long as
     * the check holds init back, which is what assertClosed tests.
     */
    private final List<Object[]> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Turns the check on in the config the stub server hands to init.
        CorePaths.CONFIG.put("pad_check", new JSONObject().put("enabled", true));
        TestSupport.reset();

        // A stored user the server still accepts, so init succeeds once the check lets it go on.
        UserModel stored = new UserModel();
        // The state from the stub server's sign-in for uid 2001 becomes the stored user's state.
        // The pass test later expects init to report this uid.
        stored.state = CorePaths.signIn("2001", "PadPlayer");
        SdkProvider.getInstance().setUser(stored);
        TestSupport.reset();

        // A package the Robolectric package manager shadow reports as installed, with a version
        // name, so the check has a game box to send the paid-check intent to.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.5.0.10";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void staysClosedWithoutTheGameBoxVerifyAnswer() {
        // The controller is kept so later steps can pause and resume the page, which makes it ask
        // the box again.
        ActivityController<OperateActivity> controller = startCheck();
        OperateActivity check = controller.get();
        Intent request = nextPaidCheck(check);
        // The request names the calling game by its own package.
        assertEquals(game.getPackageName(), request.getStringExtra("game_package"));

        // No answer from the game box.
        idle(5);
        // Five idle seconds with no result must neither finish the page nor let init report.
        assertClosed(check);

        // The game box answers "not purchased".
        shadowOf(check).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("result", CheckLauncher.RESULT_PURCHASE));
        idle(5);
        assertClosed(check);

        // Back from the game box, the page asks again: "not logged in".
        controller.pause().resume();
        request = nextPaidCheck(check);
        shadowOf(check).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("result", CheckLauncher.RESULT_LOGIN));
        idle(5);
        assertClosed(check);

        // Again: the game box gives no answer at all.
        controller.pause().resume();
        request = nextPaidCheck(check);
        // A canceled result with no data leaves the page closed, the same as a wrong answer.
        shadowOf(check).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle(5);
        assertClosed(check);

        // Back does not leave the check either.
        check.onBackPressed();
        // One idle second lets anything the back press posted run before the check.
        idle(1);
        assertClosed(check);
    }

    @Test
    public void passesWithTheGameBoxVerifyAnswer() {
        OperateActivity check = startCheck().get();
        Intent request = nextPaidCheck(check);

        // Only the verify result lets the page finish. It comes with a report URL on the stub
        // server's report path and the box's own uid.
        shadowOf(check).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("result", CheckLauncher.RESULT_VERIFY)
                .putExtra("report_url", "https://api.example" + BootPaths.REPORT_PATH)
                .putExtra("uid", "box-7"));
        idle(3);
        assertTrue(check.isFinishing());

        // Init goes on and reports the stored user.
        TestSupport.waitUntil(() -> !reports.isEmpty());
        // isLogin is true and the reported user is the stored one, uid 2001, not the box's uid.
        assertEquals(true, reports.get(0)[0]);
        assertEquals("2001", ((User) reports.get(0)[1]).getUid());

        // While the game runs, the check reports the play time for the box's user.
        TestSupport.waitUntil(() -> !BootPaths.REPORTS.isEmpty());
        Map<String, String> report = BootPaths.REPORTS.get(0);
        // The report carries the box's uid rather than the game user's, and the game's own package
        // under the key packag.
        assertEquals("box-7", report.get("uid"));
        assertEquals(game.getPackageName(), report.get("packag"));
        assertEquals("6", report.get("duration"));
    }

    /**
     * Builds a bare game activity and runs init with a game key and a listener that appends to
     * reports. It then takes the activity init started from the game and checks that it is
     * OperateActivity. Finally it builds that activity from the same intent, so the page sees
     * init's extras. The returned controller is already set up, that is created, started and
     * resumed.
     */
    private ActivityController<OperateActivity> startCheck() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().init(game, new OperateConfig.Builder().setGameKey("game-pad").build(),
                new OperateCenter.OnInitGlobalListener() {
                    @Override
                    public void onInitFinished(boolean isLogin, User user) {
                        reports.add(new Object[]{isLogin, user});
                    }
                });
        // Init works asynchronously, so the test polls until the game has a started activity
        // before taking it.
        TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OperateActivity.class, intent).setup();
    }

    /**
     * The paid check the page asked the game box for.
     */
    private static Intent nextPaidCheck(Activity check) {
        // Consumes the next started-for-result intent, so each call returns a new request; null
        // means the page sent nothing since the last call.
        ShadowActivity.IntentForResult started = shadowOf(check).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(PAID_CHECK, started.intent.getAction());
        return started.intent;
    }

    private void assertClosed(Activity check) {
        // Closed means init has not reported and the page is not finishing.
        assertTrue(reports.isEmpty());
        assertFalse(check.isFinishing());
    }

    private static void idle(int seconds) {
        // Advances the main looper clock by the given seconds and runs any posts that fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
