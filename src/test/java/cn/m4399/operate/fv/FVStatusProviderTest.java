/*
 * Tests the face verification status flow. FVStatusProvider.requestStatus fetches a status by key
 * from the stub server's face detection table and hands an FVInfo to its callback, and
 * FVBaseDialog and FVNarrativeDialog render such infos. One test walks every Key through request
 * and dialog, checking texts, icons and which views show. Another fails a request while a waiting
 * dialog shows and follows the warning to quitting the game. The rest cover the narrative dialog's
 * link and title handling and the defaults and rules of FVInfo.parse. setUp signs in a user and
 * registers the test activity with the SDK.
 */
package cn.m4399.operate.fv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.AuthPaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FVStatusProviderTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        // ShadowProcess keeps killed pids in static state; clearing it stops a kill from an
        // earlier test from satisfying wasKilled.
        ShadowProcess.clearKilledProcesses();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkProvider.getInstance().loadUser(activity, result -> { }); // makes it the SDK's activity
        TestSupport.signIn("30001", "dan");
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void eachKeyShowsItsDialog() {
        // Expected icon resource indexed by Key.type(): 0, 1 and 2 are the maintenance, success
        // and failure drawables, and 3 has no drawable, which the check below reads as 0.
        int[] icons = {R.drawable.m4399_ope_face_verify_maintenance, R.drawable.m4399_ope_face_verify_success,
                R.drawable.m4399_ope_face_verify_failure, 0};
        // Loops over every Key, so a key without a stub server entry or an icon slot fails here.
        for (FVStatusProvider.Key key : FVStatusProvider.Key.values()) {
            FVInfo info = request(key.name());
            assertEquals(key.type(), info.status);
            FVBaseDialog dialog = new FVBaseDialog(activity, info, null, null);
            dialog.show();

            // The expected title comes straight from the stub server's entry for this key, so the
            // dialog must show the server text unchanged.
            String title = AuthPaths.FACE_DETECT.optJSONObject(key.name()).optString("title");
            assertEquals(title, text(dialog, R.id.m4399_ope_id_fv_atv_status));
            assertTrue(text(dialog, R.id.m4399_ope_id_fv_atv_narrative).contains("play"));
            assertEquals(info.button.name, text(dialog, R.id.m4399_id_btn_dialog_left));
            ImageView icon = dialog.findViewById(R.id.m4399_ope_id_fv_iv_status);
            // A missing drawable counts as 0; otherwise the Robolectric shadow gives the resource
            // id the drawable was created from.
            assertEquals(icons[key.type()], icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());

            // Only the limit key shows the account row and the close icon and hides the
            // placeholder. Only the fail key shows the doubt text and the right-hand button.
            boolean limit = key == FVStatusProvider.Key.limit;
            assertEquals(limit ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.m4399_ope_id_fv_ll_account).getVisibility());
            assertEquals(limit ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.m4399_ope_id_fv_iv_close).getVisibility());
            assertEquals(limit ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.m4399_ope_id_fv_view_placeholder).getVisibility());
            boolean fail = key == FVStatusProvider.Key.fail;
            assertEquals(fail ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.m4399_ope_id_fv_tv_doubt).getVisibility());
            assertEquals(fail ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.m4399_id_btn_dialog_right).getVisibility());
            // Dismissed before the next key so each pass inspects only its own dialog.
            dialog.dismiss();
        }
    }

    @Test
    public void failureShowsWarningThatQuitsTheGame() {
        // With an empty UserModel in place of the signed-in user, the request for key limit and
        // type pay yields no FVInfo. The waiting dialog is dismissed and a warning dialog is shown
        // instead.
        SdkProvider.getInstance().setUser(new UserModel());
        AtomicReference<FVInfo> answer = new AtomicReference<>();
        Dialog waiting = new Dialog(activity);
        waiting.show();
        FVStatusProvider.requestStatus(waiting, "limit", "pay", result -> answer.set(result.data()));
        // The waiting dialog closing is the signal that the request has finished.
        TestSupport.waitUntil(() -> !waiting.isShowing());

        assertNull(answer.get());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.m4399_ope_warning), text(warning, R.id.m4399_id_tv_dialog_title));
        // The warning's right button finishes the SDK's activity and kills the current process;
        // Robolectric records the kill for wasKilled.
        warning.findViewById(R.id.m4399_id_btn_dialog_right).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void narrativeDialogShowsTitleAndContent() {
        NarrativeInfo info = new NarrativeInfo();
        info.title = "标题";
        // The content is HTML: the anchor markup is dropped from the visible text and its label
        // becomes a clickable span.
        info.content = "正文<a href=\"tel:123\">电话</a>";
        info.button.name = "好的";
        FVNarrativeDialog dialog = new FVNarrativeDialog(activity, info, null, null);
        dialog.show();
        assertEquals("标题", text(dialog, R.id.m4399_ope_id_fv_atv_title));
        assertEquals("正文电话", text(dialog, R.id.m4399_ope_id_fv_atv_content));
        // Only one button is named, so the right-hand button stays gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.m4399_id_btn_dialog_right).getVisibility());
        TextView content = dialog.findViewById(R.id.m4399_ope_id_fv_atv_content);
        ((Spanned) content.getText()).getSpans(0, 4, ClickableSpan.class)[0].onClick(content);
        // Clicking the span found over characters 0 to 4, which hold the link label at 2 and 3,
        // starts an ACTION_VIEW intent for the tel link from the activity.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // With an empty title, the content text is shown in the title view.
        info.title = "";
        FVNarrativeDialog titleless = new FVNarrativeDialog(activity, info, null, null);
        titleless.show();
        assertEquals("正文电话", text(titleless, R.id.m4399_ope_id_fv_atv_title));
    }

    @Test
    public void parseRules() throws Exception {
        // Constructing from a type and a title sets a default button. The maintain type gets
        // exit_game labeled with the quit-game string, and the fail type gets fv_exit_popup.
        FVInfo info = new FVInfo(FVStatusProvider.Key.maintain.type(), "t");
        assertEquals("exit_game", info.button.action);
        assertEquals(activity.getString(R.string.m4399_ope_quit_game), info.button.name);
        assertEquals("fv_exit_popup", new FVInfo(FVStatusProvider.Key.fail.type(), "t").button.action);

        // Parsing null leaves the title and status the constructor set.
        info.parse(null);
        assertEquals("t", info.title);
        assertEquals(0, info.status);

        JSONArray buttons = new JSONArray();
        for (int i = 0; i < 3; i++) {
            buttons.put(new JSONObject().put("name", "b" + i).put("action", "a" + i));
        }
        // Of three buttons only the first two are kept, as button and secondButton. An unknown
        // icon keeps status 0, only_first 1 reads as true, and closeButton and link stay empty
        // when absent.
        info.parse(new JSONObject().put("buttons", buttons).put("icon", "other").put("only_first", 1));
        assertEquals("t", info.title);
        assertEquals(0, info.status);
        assertTrue(info.onlyFirst);
        assertEquals("a0", info.button.action);
        assertEquals("b1", info.secondButton.name);
        assertNull(info.closeButton.action);
        assertNull(info.link.name);

        // The icon names map in order to statuses 0 to 3.
        String[] icons = {"face_detect_maintain", "face_detect_success", "face_detect_fail", "face_detect"};
        for (int type = 0; type < icons.length; type++) {
            info.parse(new JSONObject().put("icon", icons[type]));
            assertEquals(type, info.status);
        }
        // A link that gives only forums_id keeps tid at 0.
        info.parse(new JSONObject().put("link", new JSONObject().put("name", "n").put("forums_id", 7)));
        assertEquals(7, info.link.forumsId);
        assertEquals(0, info.link.tid);
        // The no-argument constructor starts at status 4, outside the 0 to 3 icon range, with
        // onlyFirst false.
        assertEquals(4, new FVInfo().status);
        assertFalse(new FVInfo().onlyFirst);
    }

    /**
     * Requests a status with no waiting dialog and the play type, then waits until the callback
     * delivers a non-null FVInfo. A request that yields no data never satisfies the wait.
     */
    private static FVInfo request(String key) {
        AtomicReference<FVInfo> answer = new AtomicReference<>();
        FVStatusProvider.requestStatus(null, key, FVStatusProvider.Type.play.type, result -> answer.set(result.data()));
        TestSupport.waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView in the dialog's layout, or the cast fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
