/*
 * Tests the screen recording flow around the RecordManager singleton. It covers starting through
 * the guide dialog and permission page, and driving RecordService with numbered actions. It also
 * covers cutting a recording to the chosen length, the floating control's timer, save and end
 * labels, the record menu and settings, and how lifecycle events move the manager's state. The
 * manager outlives a test, so setUp and tearDown force its state to idle and setUpGame gives it a
 * fresh VideoStorage for a new user. Many steps advance the main looper by fixed times so posted
 * work runs before the assertions.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.VideoCutter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    private RecordManager manager;
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = setUpGame();
        manager = RecordManager.getInstance();
        // The state field is written directly because the singleton keeps whatever the previous
        // test left.
        manager.state = RecordManager.STATE_IDLE;
    }

    @After
    public void tearDown() {
        manager.state = RecordManager.STATE_IDLE;
        TestSupport.stopServer(server);
    }

    /**
     * A signed-in user of a new uid, the game's config and activity, the 30 s duration, and a video
     * storage of this test's application (the record manager outlives a test). Needs the server.
     */
    public static Activity setUpGame() throws Exception {
        TestSupport.reset();
        UserModel user = new UserModel();
        // The nanosecond suffix gives every call its own uid, so records and per-user prefs from
        // an earlier test are not found.
        user.uid = "rec-" + System.nanoTime();
        SdkProvider.getInstance().getSession().user = user;
        TestSupport.setGame("game-1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads the game's config from the stub server for this activity; the callback's result is
        // ignored.
        SdkProvider.getInstance().loadConfig(activity, result -> { });
        // Replaces the singleton's storage by reflection with a new VideoStorage, so paths come
        // from this test's application.
        Field storage = RecordManager.class.getField("storage");
        storage.setAccessible(true);
        storage.set(RecordManager.getInstance(), new VideoStorage());
        // This 30 is the kept length the cut test expects and the value the menu shows as 30s.
        Prefs.putInt("key_select_duration_item", 30);
        return activity;
    }

    /**
     * A capture-granted result whose media projection extra holds a plain Binder; it is passed on
     * to the service as its result data.
     */
    private static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }

    private static Intent action(int action) {
        // An explicit intent to RecordService carrying a numbered action. The tests send 1 with a
        // capture grant, then 2, 3 and 4.
        return new Intent(RuntimeEnvironment.getApplication(), RecordService.class)
                .putExtra(RecordService.KEY_ACTION, action);
    }

    @Test
    public void startGoesThroughTheGuideToThePermissionPage() {
        // Shows the guide dialog first. Its right button opens OperateActivity with
        // PermissionFragment as the entry fragment.
        manager.start(activity, false, true);
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.m4399_id_btn_dialog_right).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PermissionFragment.class.getName(), page.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));

        // The page asks for the capture; a granted capture goes to the service as action 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the audio permission already granted, the page built from the same intent starts
        // the capture request for a result.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, grant());
        Intent sent = shadowOf(host).getNextStartedService();
        assertEquals(1, sent.getIntExtra(RecordService.KEY_ACTION, 0));
        assertNotNull(sent.getParcelableExtra(RecordService.KEY_RESULT_DATA));
        // The manager now waits for the game to resume before recording, and the page has finished
        // itself.
        assertEquals(RecordManager.STATE_WAITING_RESUME, manager.getState());
        assertTrue(host.isFinishing());
    }

    @Test
    public void aRecordingRunsThroughTheServiceActions() {
        // Created once and fed commands in order with rising start ids, as the system delivers
        // them.
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class).create();
        controller.withIntent(action(1).putExtra(RecordService.KEY_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(RecordService.KEY_RESULT_DATA, grant())).startCommand(0, 1);
        // After action 2 the manager is in the background state and the storage's current video
        // file exists on disk.
        controller.withIntent(action(2)).startCommand(0, 2);
        assertEquals(RecordManager.STATE_BACKGROUND, manager.getState());
        String path = manager.storage.getOrCreateVideoFile(false);
        assertTrue(new File(path).exists());

        controller.withIntent(action(3)).startCommand(0, 3);
        // After actions 3 and 4 the service has stopped itself, and the manager reads idle once
        // the service is destroyed.
        controller.withIntent(action(4)).startCommand(0, 4);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertEquals(RecordManager.STATE_IDLE, manager.getState());
    }

    @Test
    public void aCutKeepsTheLastChosenSeconds() throws Exception {
        // A three-byte file on the storage's path, which the retriever shadow reports as 45000 ms
        // long.
        String source = manager.storage.buildVideoPath();
        new File(source).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[]{1, 2, 3});
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000");

        // With 30 s chosen, the cut keeps the last 30000 ms of 45000. VideoCutter records the
        // range as start 15000 and length 30000.
        manager.cutAndSave(activity, source);
        assertEquals(RecordManager.STATE_CUTTING, manager.getState());
        // 1.2 s of looper time lets the posted cut run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        String output = null;
        // The output is any other existing key in VideoCutter.RANGES under the source's directory.
        for (String key : VideoCutter.RANGES.keySet()) {
            if (!key.equals(source) && new File(key).exists() && key.startsWith(new File(source).getParent())) {
                output = key;
            }
        }
        assertNotNull(output);
        assertArrayEquals(new long[]{15000, 30000}, VideoCutter.RANGES.get(output));
        // The source is deleted after the cut, and the stored record has 30000 ms and type 0.
        assertFalse(new File(source).exists());
        final String cut = output;
        // The record is written asynchronously, so the test polls for it.
        TestSupport.waitUntil(() -> manager.storage.findRecord(cut) != null);
        VideoRecord record = manager.storage.findRecord(cut);
        assertEquals(30000, record.getDuration());
        assertEquals(0, record.getType());
    }

    @Test
    public void theControlsEndDropsAnUnsavedRecordingAndKeepsASavedOne() throws Exception {
        // A file with no saved record; ending through the control's third label deletes it.
        String unsaved = manager.storage.getOrCreateVideoFile(true);
        View control = showControl();
        tapControl(control, 0); // expands
        tapControl(control, 2);
        assertFalse(new File(unsaved).exists());

        Thread.sleep(2); // a new millisecond, a new file name
        // The second file is given a 5000 ms duration, so saving it as a draft can read a length.
        String saved = manager.storage.getOrCreateVideoFile(true);
        ShadowMediaMetadataRetriever.addMetadata(saved, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        control = showControl();
        tapControl(control, 0);
        tapControl(control, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_id_btn_dialog_left).performClick(); // saves a draft
        TestSupport.waitUntil(() -> manager.storage.findRecord(saved) != null);
        // With a record stored, ending leaves both the file and the record in place.
        tapControl(control, 2);
        assertTrue(new File(saved).exists());
        assertNotNull(manager.storage.findRecord(saved));
    }

    private static View showControl() throws Exception {
        SuspensionManager.getInstance().show(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // laid out and snapped
        // The control's root view is reachable only through the private suspensionWindow field.
        Field window = SuspensionManager.class.getDeclaredField("suspensionWindow");
        window.setAccessible(true);
        return (View) window.get(SuspensionManager.getInstance());
    }

    /**
     * A player's tap on the control's label (0 timer, 1 save, 2 end).
     */
    private static void tapControl(View control, int label) {
        // The label index is the child index in the control's root group.
        View target = ((ViewGroup) control).getChildAt(label);
        // x is the control's window x plus the label's horizontal centre: a window at x 100 and a
        // child from 0 to 40 give 120. y is fixed at 10.
        int x = ((WindowManager.LayoutParams) control.getLayoutParams()).x + (target.getLeft() + target.getRight()) / 2;
        // A down and an up at the same point make a tap; afterwards 100 ms of looper time runs
        // whatever the tap posted.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            control.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theMenuShowsItsEntriesAndTheSettingsKeepADuration() {
        // Stores key_first_enter_ as false for this user's uid before the menu is shown.
        Prefs.putBoolean("key_first_enter_" + SdkProvider.getInstance().user().uid, false);
        RecordMenu.showMenu(activity);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof RecordMenu.MenuDialog);
        TextView cutTitle = menu.findViewById(R.id.m4399_record_id_entrance_edit)
                .findViewById(R.id.m4399_id_record_menu_entrance_tv_title);
        // Both the cut entry and the settings prompt show the 30 s duration that setUpGame stored.
        assertTrue(cutTitle.getText().toString().contains("30s"));
        TextView setting = menu.findViewById(R.id.m4399_ope_id_record_menu_set)
                .findViewById(R.id.m4399_record_id_menu_prompt);
        assertEquals("30秒", setting.getText().toString());

        // Clicks within 500 ms of the clock's start are taken for repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.findViewById(R.id.m4399_ope_id_record_menu_set).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        android.widget.GridView durations = settings.findViewById(R.id.m4399_record_setting_durations);
        // Four duration choices; clicking position 1 stores 60 seconds.
        assertEquals(4, durations.getAdapter().getCount());
        durations.performItemClick(null, 1, 1);
        assertEquals(60, RecordSettings.getSelectedDuration());
    }

    @Test
    public void theStateFollowsStartPauseAndResume() {
        // A start that hides whatever runs begins again from idle.
        manager.state = RecordManager.STATE_BACKGROUND;
        manager.start(activity, false, true);
        assertEquals(RecordManager.STATE_IDLE, manager.getState());

        Application app = RuntimeEnvironment.getApplication();
        // The watcher's callbacks are called directly rather than through the application.
        LifecycleWatcher watcher = new LifecycleWatcher(manager, activity);
        // Waiting for the game: its resume starts the recording (action 2) and shows the control.
        manager.state = RecordManager.STATE_WAITING_RESUME;
        manager.dynamicLoad = false;
        watcher.onActivityResumed(activity);
        // 20 ms of looper time lets the resume's posted work start the service and show the
        // control.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent sent;
        int last = 0;
        // Drains every started service intent and keeps the last action, which must be 2.
        while ((sent = shadowOf(app).getNextStartedService()) != null) {
            last = sent.getIntExtra(RecordService.KEY_ACTION, 0);
        }
        assertEquals(2, last);
        assertTrue(SuspensionManager.getInstance().isShowing());

        // A game that finishes before the control shows gets none.
        SuspensionManager.getInstance().close();
        // A resume followed at once by finish, before the 20 ms pass, leaves the control closed.
        watcher.onActivityResumed(activity);
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(SuspensionManager.getInstance().isShowing());

        // Leaving the game while a cut runs drops back to idle.
        manager.state = RecordManager.STATE_CUTTING;
        watcher.onActivityPaused(activity);
        // A pause while in the cutting state sets the state back to idle.
        assertEquals(RecordManager.STATE_IDLE, manager.getState());
    }
}
