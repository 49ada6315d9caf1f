/*
 * Checks the quit flow end to end. Each test edits the QUIT answer in AuthPaths, calls
 * OperateCenter.quit through quit(), and waits for a newly shown dialog. It then clicks the
 * dialog's views and checks four things: the booleans the game's callback received, whether the
 * user is still valid, whether the activity finishes, and whether the process was killed. setUp
 * gives every test a fresh server, fresh SDK statics, no recorded process kills, no cached quit
 * config and a signed-in user. Because of this, each test's edits to AuthPaths.QUIT are what the
 * dialog is built from.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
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
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AuthPaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuitDialogManagerTest {
    private StubServer server;
    private Activity activity;
    /**
     * Every boolean the quit callback delivers, in call order; the left button yields true and the
     * right button or close icon yields false.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        // Kill records outlive a test, so they are cleared here; otherwise wasKilled could see a
        // kill from an earlier test.
        ShadowProcess.clearKilledProcesses();
        // The quit config is cached in a static field. Clearing it makes the next quit fetch from
        // the server, so this test's edits to AuthPaths.QUIT take effect.
        clearCachedConfig();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A signed-in user lets the quit request succeed; the last test signs out to force the
        // failure path.
        TestSupport.signIn("40001", "eve");
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void quitLogsOutAndTellsTheGame() throws Exception {
        // Setting the left button's func to kill_process is what makes the later wasKilled check
        // expect true.
        AuthPaths.QUIT.getJSONObject("left_button").put("func", "kill_process");
        Dialog dialog = quit();
        LinearLayout items = dialog.findViewById(R.id.m4399_ope_id_ll_quit);
        // Five rows come from the configured list; the second row's icon label stands as a sample
        // of how titles map into rows.
        assertEquals(5, items.getChildCount());
        assertEquals("礼包", ((TextView) items.getChildAt(1).findViewById(R.id.m4399_ope_id_tv_quit_ic)).getText().toString());
        assertEquals("确定要退出游戏吗？", text(dialog, R.id.m4399_ope_quit_dialog_title));

        // The left click closes the dialog and signs the user out at once. The callback answer,
        // finish and kill are only seen after the looper idles 300 ms, so they run later.
        dialog.findViewById(R.id.m4399_id_btn_dialog_left).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(SdkProvider.getInstance().user().isValid());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of(true), answers);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stayKeepsTheUser() throws Exception {
        // An item of an unknown type is left out.
        AuthPaths.QUIT.getJSONArray("list").put(new JSONObject().put("type", 9).put("title", "新"));
        // Still five rows after the type-9 item was appended, so the row count shows that item
        // produced no row.
        Dialog dialog = quit();
        assertEquals(5, ((LinearLayout) dialog.findViewById(R.id.m4399_ope_id_ll_quit)).getChildCount());
        ((LinearLayout) dialog.findViewById(R.id.m4399_ope_id_ll_quit)).getChildAt(2).performClick();
        // Clicking the third row started an OperateActivity, which is read back from the shadow's
        // queue of started intents.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());

        // The right button keeps the player in the game: one false answer, the dialog closes, the
        // user stays valid and the process lives.
        dialog.findViewById(R.id.m4399_id_btn_dialog_right).performClick();
        assertEquals(List.of(false), answers);
        assertFalse(dialog.isShowing());
        assertTrue(SdkProvider.getInstance().user().isValid());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void emptyLayoutWithoutItemsOrConfig() throws Exception {
        // An empty list together with an empty_title selects the layout without the item list; the
        // title's markup is rendered, so only its text remains.
        AuthPaths.QUIT.put("list", new JSONArray()).put("empty_title", "<b>下次见</b>");
        Dialog empty = quit();
        assertNull(empty.findViewById(R.id.m4399_ope_id_ll_quit));
        assertEquals("下次见", text(empty, R.id.m4399_ope_quit_dialog_title));
        // The close icon answers false, just like the stay button.
        empty.findViewById(R.id.m4399_ope_quit_dialog_iv_close).performClick();
        assertEquals(List.of(false), answers);
        assertFalse(empty.isShowing());

        // A failed request (signed out) shows the plain dialog with the SDK's own labels.
        clearCachedConfig();
        // A blank UserModel signs the player out so the quit request fails. The cache was cleared
        // just above, so the config from the first half cannot be reused.
        SdkProvider.getInstance().setUser(new UserModel());
        Dialog plain = quit();
        assertNotNull(plain.findViewById(R.id.m4399_ope_quit_dialog_iv_close));
        // On failure the buttons fall back to the SDK's own string resources instead of server
        // labels.
        assertEquals(activity.getString(R.string.m4399_ope_quit_game), text(plain, R.id.m4399_id_btn_dialog_left));
        assertEquals(activity.getString(R.string.m4399_ope_quit_stay_at_game), text(plain, R.id.m4399_id_btn_dialog_right));
    }

    private static void clearCachedConfig() throws Exception {
        // cachedConfig is private and static, so reflection with a null target is needed to reset
        // it.
        Field cached = QuitDialogManager.class.getDeclaredField("cachedConfig");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private Dialog quit() {
        // Remembering the dialog that was latest before the call keeps an earlier dialog from the
        // same test from being mistaken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCenter.getInstance().quit(activity, answers::add);
        // The quit dialog appears only after the request is answered, so the test polls until a
        // different dialog is latest and showing.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
