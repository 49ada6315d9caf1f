/*
 * Tests the floating ball and its controller: shown on login and removed on logout, tapped to open
 * the user center, and dragged to the screen edge or onto the close bar. It also covers the ball's
 * prompts, timing stats and network receiver. Each test starts a StubServer, resets shared state
 * and attaches a fresh activity with no user. login() signs in and idles the main looper so the
 * ball lands in the activity's decor view, where ball() and promptText() find it. Touch helpers
 * send events through the decor view and idle after each one; FabPaths' static maps choose what
 * the server answers.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import stubserver.FabPaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FabControllerTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        start(activity);
        DockEvents.onDocked(); // no hint on moving the ball
    }

    @After
    public void tearDown() {
        // Logging out after each test removes the ball, as loginShowsBallAndLogoutRemovesIt shows,
        // before the server stops.
        SdkProvider.getInstance().setUser(new UserModel());
        TestSupport.stopServer(server);
    }

    /**
     * What init leaves for the ball: the game's config and activity; and nobody signed in (a ball
     * another test left is removed).
     */
    public static void start(Activity activity) throws Exception {
        SdkProvider.getInstance().setUser(new UserModel());
        TestSupport.setGame("fab-test");
        SdkProvider.getInstance().attach(activity);
    }

    /**
     * This method is public and static so UserCenterPagesTest signs in the same way; the 300 ms
     * idle lets posted work run before the ball is looked for.
     */
    public static UserModel login(String uid) {
        UserModel user = TestSupport.signIn(uid, "u" + uid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the hidden preload
        return user;
    }

    @Test
    public void loginShowsBallAndLogoutRemovesIt() {
        // NEWS for uid 501 makes the ball's notice dot visible; it turns visible asynchronously,
        // hence the wait.
        FabPaths.NEWS.put("501", true);
        login("501");
        FabBall ball = ball();
        assertNotNull(ball);
        assertTrue(SdkProvider.getInstance().getFabController().isFabShowing());
        View notice = ball.findViewById(R.id.m4399_ope_id_v_fab_notice);
        TestSupport.waitUntil(() -> notice.getVisibility() == View.VISIBLE);

        // Setting an empty UserModel is how these tests log out: the ball leaves the decor view
        // and the controller stops reporting it as showing.
        SdkProvider.getInstance().setUser(new UserModel());
        assertNull(ball());
        assertFalse(SdkProvider.getInstance().getFabController().isFabShowing());
    }

    @Test
    public void ballClickOpensUserCenterAndCancelBringsBallBack() {
        login("502");
        FabBall ball = ball();
        // The point is 5 px past the ball's reported position on each axis, so it lands on the
        // ball.
        int x = ball.getBallX() + 5;
        int y = ball.getBallY() + 5;
        // After a user update the ball lets touches through until the game is touched.
        assertFalse(ball.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y)));
        // Sent through the decor view, this tap must reach the ball and open the user center
        // dialog.
        tap(x, y);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserCenterDialog && dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.m4399_ope_id_webview);
        // The user center URL carries the signed-in uid, and the ball must stay hidden while the
        // dialog is up.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/openapiv2/user-center.html?uid=502"));
        assertFalse(SdkProvider.getInstance().getFabController().isFabShowing());

        // The ball comes back through posted work, so isFabShowing is checked only after the
        // looper has idled.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkProvider.getInstance().getFabController().isFabShowing());
    }

    @Test
    public void newMessagePromptShowsAfterServerPrompt() throws Exception {
        // The prompt time is an hour ahead in epoch seconds, so it has not expired; with a message
        // waiting for 503, the test expects the message prompt text, not the server's content.
        FabPaths.PROMPT.put("title", "T").put("content", "server says").put("time", String.valueOf(
                System.currentTimeMillis() / 1000 + 3600));
        FabPaths.MESSAGES.put("503", "m1");
        login("503");
        TestSupport.waitUntil(() -> promptText().equals(activity.getString(R.string.m4399_ope_fab_msg_prompt)));
    }

    @Test
    public void expiredServerPromptAndPromptedMessageAreSkipped() throws Exception {
        // Time 1000 in epoch seconds has long passed, so the server prompt is skipped. Because m1
        // is already marked prompted, only the 150 countdown remains, which the test expects as
        // the delay prompt formatted with 2.
        FabPaths.PROMPT.put("title", "T").put("content", "server says").put("time", "1000");
        FabPaths.MESSAGES.put("504", "m1");
        FabPaths.COUNTDOWNS.put("504", 150);
        // The session uid is set to 504 so markPrompted records m1 as that user, ahead of the
        // login that starts the prompt chain.
        SdkProvider.getInstance().getSession().user.uid = "504";
        new CouponRecord().markPrompted("m1");
        login("504");
        String countdown = activity.getString(R.string.m4399_ope_fab_delay_prompt, 2);
        TestSupport.waitUntil(() -> promptText().equals(countdown));
        for (int i = 0; i < 50; i++) { // the rest of the chain answers and shows nothing
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After about a second of idling (50 rounds of 20 ms), the countdown must still be the
        // visible prompt, so nothing later replaced it.
        assertEquals(countdown, promptText());
    }

    @Test
    public void timingReportsSessionAnd72OnlyWithoutPause() throws Exception {
        // FabWindow is driven directly here: markTiming followed by the two updateTiming calls
        // must report both events 73 and 72.
        FabWindow window = new FabWindow(PopWindow.of(activity));
        window.markTiming();
        window.updateTiming(true, false);
        window.updateTiming(false, false);
        TestSupport.waitUntil(() -> events().contains("73") && events().contains("72"));

        // STATS is cleared so the second round's reports are judged on their own.
        FabPaths.STATS.clear();
        window.markTiming();
        window.updateTiming(true, false);
        // A marked pause, 30 ms of sleep and a resuming update add a paused span; in this round 72
        // must not be reported, and 73's number must be at least 30.
        window.markPaused();
        Thread.sleep(30);
        window.updateTiming(false, true); // resumes: the paused span is added, nothing reported
        window.updateTiming(false, false);
        TestSupport.waitUntil(() -> events().contains("73"));
        // The 300 ms sleep gives a late 72 report time to arrive before its absence is asserted.
        Thread.sleep(300);
        assertFalse(events().contains("72"));
        for (Map<String, String> stat : FabPaths.STATS) {
            if ("73".equals(stat.get("event"))) {
                // Every non-digit character is stripped before parsing, so the digits in data must
                // form the one number being compared.
                assertTrue(stat.get("data"), Long.parseLong(stat.get("data").replaceAll("\\D", "")) >= 30);
            }
        }
    }

    @Test
    public void dragPastTheSideTucksTheBallThere() {
        login("505");
        FabBall ball = ball();
        // Dragging by the full screen width pushes the ball past the right edge, where half its
        // size sticks out and it is drawn at alpha 0.5; with width 480 and size 60, the expected x
        // is 450.
        int width = DisplayUtils.getScreenSize(activity).first;
        drag(ball.getBallX() + 5, ball.getBallY() + 5, width, 0);
        assertEquals(width - ball.size() / 2, ball.getBallX());
        assertEquals(0.5f, ball.getAlpha(), 0);
    }

    @Test
    public void closedBallComesBackAfterThreeTapsInItsHitArea() {
        login("506");
        FabBall ball = ball();
        // Dragging 100 px right and a full screen height down drops the ball on the close bar, so
        // it goes GONE and the FAB switch turns off.
        drag(ball.getBallX() + 5, ball.getBallY() + 5, 100, DisplayUtils.getScreenSize(activity).second);
        assertEquals(View.GONE, ball.getVisibility()); // dropped on the close bar
        assertFalse(SdkProvider.getInstance().getFabSwitch().enabled);

        int x = ball.getBallX();
        int y = ball.getBallY();
        // The hit area reaches a third of the ball's size above and left of its position. With
        // size 60, third is 20: taps at x - 20 or at y + 60 fall outside and change nothing. Three
        // taps at (x - 19, y - 19) fall inside and bring the ball back.
        int third = ball.size() / 3;
        for (int i = 0; i < 3; i++) { // left of the area and on its lower edge
            tap(x - third, y + 10);
            tap(x + 10, y + ball.size());
        }
        assertFalse(SdkProvider.getInstance().getFabSwitch().enabled);
        for (int i = 0; i < 3; i++) {
            tap(x - third + 1, y - third + 1);
        }
        assertTrue(SdkProvider.getInstance().getFabSwitch().enabled);
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void messageListAnsweringAfterLogoutOpensNothing() throws Exception {
        FabPaths.MESSAGES.put("507", "m7");
        login("507");
        TestSupport.waitUntil(() -> promptText().equals(activity.getString(R.string.m4399_ope_fab_msg_prompt)));
        // Clicking the prompt's action requests the message list; the dialog showing now is kept
        // so that any new dialog can be detected.
        activity.findViewById(R.id.m4399_ope_id_tv_prompt_action).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        SdkProvider.getInstance().setUser(new UserModel()); // logs out before the list answers
        for (int i = 0; i < 50; i++) { // the list answers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The latest dialog is unchanged, so the late answer opened nothing for the signed-out
        // user.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginOnAFinishingActivityShowsNoBallAndLogoutStillEnds() {
        activity.finish(); // the game's activity is closing when the login lands
        login("508");
        FabController controller = SdkProvider.getInstance().getFabController();
        assertFalse(controller.isFabShowing());
        // Ending a recording show must not create a ball on the finishing activity.
        controller.onShowEnd(FabController.ShowSource.RECORD); // a recording ends
        assertNull(ball());
        // Logout must still run through even though no ball was ever shown.
        SdkProvider.getInstance().setUser(new UserModel());
    }

    @Test
    public void ballNotShownYetTakesAssistHideAndPause() {
        FabController controller = SdkProvider.getInstance().getFabController();
        controller.onShowStart(FabController.ShowSource.FV); // the ball waits until FV ends
        login("509");
        // An assist-hide start and end while the ball is pending, followed by FV's end, must leave
        // the ball showing.
        controller.onShowStart(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        controller.onShowEnd(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        controller.onShowEnd(FabController.ShowSource.FV);
        assertTrue(controller.isFabShowing());

        // onActivityPaused on a new FabWindow whose ball was never shown is only expected not to
        // throw.
        new FabWindow(PopWindow.of(activity)).onActivityPaused(activity);
    }

    @Test
    public void secondLoginKeepsOneNetworkReceiverAndTheGameEndRemovesIt() {
        // A separate controller lets the test destroy the game's activity and then ask its
        // application for receivers of the connectivity action.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        SdkProvider.getInstance().attach(game.get());
        login("510");
        // Logging out and in again must not register a second receiver, and destroying the
        // activity must leave none.
        SdkProvider.getInstance().setUser(new UserModel()); // logs out and in again
        login("510");
        game.destroy();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(game.get().getApplication()).getReceiversForIntent(change).isEmpty());
    }

    /**
     * Looks only at the decor view's direct children and returns null when no ball is attached.
     */
    private FabBall ball() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FabBall) {
                return (FabBall) decor.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the visible PromptView's content text, or an empty string when no prompt is visible,
     * so waits can compare with equals without null checks.
     */
    private String promptText() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof PromptView && child.getVisibility() == View.VISIBLE) {
                return ((TextView) child.findViewById(R.id.m4399_ope_id_tv_prompt_content)).getText().toString();
            }
        }
        return "";
    }

    /**
     * Joins every recorded event name, each followed by a comma, so contains can look for one
     * event.
     */
    private static String events() {
        StringBuilder events = new StringBuilder();
        for (Map<String, String> stat : FabPaths.STATS) {
            events.append(stat.get("event")).append(',');
        }
        return events.toString();
    }

    /**
     * A player's touches, as the screen hands them to the game's window.
     */
    private void tap(int x, int y) {
        dispatch(event(MotionEvent.ACTION_DOWN, x, y));
        dispatch(event(MotionEvent.ACTION_UP, x, y));
    }

    /**
     * A single MOVE jumps straight by (dx, dy), then an UP at that point ends the drag.
     */
    private void drag(int x, int y, int dx, int dy) {
        dispatch(event(MotionEvent.ACTION_DOWN, x, y));
        dispatch(event(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        dispatch(event(MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    /**
     * Idling after every event runs the work the ball posts, so the next event and the assertions
     * see its new state.
     */
    private void dispatch(MotionEvent event) {
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The event uses down time 0, the current uptime as event time and meta state 0.
     */
    private static MotionEvent event(int action, int x, int y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
