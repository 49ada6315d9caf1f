/*
 * Opens MyVideoFragment inside OperateActivity through the entry-fragment extra and checks its
 * grid against VideoStorage, using VideoStorageTest.store to create records. The tests drive edit
 * mode, item checks and the delete confirmation dialog, then assert both the adapter count and the
 * files on disk. The second test pauses and resumes the activity between checking and deleting
 * while storage changes underneath. This shows that a check stays with the same video rather than
 * with the same grid position.
 */
package cn.m4399.operate.video.record.videolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.container.RecordManagerTest;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.storage.VideoStorageTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Only the setup side effects are needed; the list page is built separately in each test.
        RecordManagerTest.setUpGame();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void myVideosListsTheStoredOnesAndDeletesTheCheckedOne() throws Exception {
        VideoStorage storage = RecordManager.getInstance().storage;
        VideoRecord older = VideoStorageTest.store(storage, 5000, 0);
        VideoRecord newer = VideoStorageTest.store(storage, 65400, 0);

        Intent intent = new Intent().putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, MyVideoFragment.class.getName());
        Activity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        GridView grid = page.findViewById(R.id.m4399_record_video_grid_videos);
        // Runs the work posted to the main looper so that the list is filled before the adapter is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
        // Position 0 shows "01:05", the newer 65400 ms video, so the grid lists the newest first.
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("01:05", ((android.widget.TextView) first.findViewById(R.id.m4399_record_video_item_duration)).getText().toString());

        // Edit mode, check the newest, delete it and confirm.
        page.findViewById(R.id.m4399_record_id_nav_tv_edit).performClick();
        // Checks position 0, the newer video, which is why its file is the one gone afterwards.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        page.findViewById(R.id.m4399_ope_record_video_delete).performClick();
        // The right-hand dialog button confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_id_btn_dialog_right).performClick();

        assertEquals(1, grid.getAdapter().getCount());
        // The deletion removes the record from storage as well as from the adapter, and it leaves
        // the older file in place.
        assertEquals(1, storage.getMyVideoRecords().length);
        assertEquals(older.getVideoPath(), storage.getMyVideoRecords()[0].getVideoPath());
        assertFalse(new File(newer.getVideoPath()).exists());
        assertTrue(new File(older.getVideoPath()).exists());
    }

    @Test
    public void aReturnToTheListKeepsEachCheckOnItsVideo() throws Exception {
        VideoStorage storage = RecordManager.getInstance().storage;
        VideoRecord a = VideoStorageTest.store(storage, 5000, 0);
        VideoRecord b = VideoStorageTest.store(storage, 6000, 0);
        VideoRecord c = VideoStorageTest.store(storage, 7000, 0);
        Intent intent = new Intent().putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, MyVideoFragment.class.getName());
        ActivityController<OperateActivity> controller = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        Activity page = controller.get();
        GridView grid = page.findViewById(R.id.m4399_record_video_grid_videos);

        // b is checked, and while the player is away c becomes a draft.
        checkAndLeave(controller, grid, 1);
        // markSaved brings c's record back after its removal; the wait makes sure it exists before
        // the page resumes.
        storage.removeRecord(c, false);
        RecordManager.getInstance().markSaved(c.getVideoPath());
        TestSupport.waitUntil(() -> storage.findRecord(c.getVideoPath()) != null);
        returnAndDelete(controller);
        // The deleted file is b's, the checked video, even though the stored records changed while
        // the page was paused.
        assertFalse(new File(b.getVideoPath()).exists());
        assertTrue(new File(a.getVideoPath()).exists());

        // a is checked, and while the player is away d is stored.
        checkAndLeave(controller, grid, 0);
        // d is stored while paused, so on resume it is the newest video, yet the delete still
        // removes a.
        VideoRecord d = VideoStorageTest.store(storage, 8000, 0);
        returnAndDelete(controller);
        assertFalse(new File(a.getVideoPath()).exists());
        assertTrue(new File(d.getVideoPath()).exists());
    }

    private static void checkAndLeave(ActivityController<OperateActivity> controller, GridView grid, int position) {
        // Idles first so the grid has child views for getChildAt to return.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.m4399_record_id_nav_tv_edit).performClick();
        grid.performItemClick(grid.getChildAt(position), position, position);
        controller.pause();
    }

    private static void returnAndDelete(ActivityController<OperateActivity> controller) {
        controller.resume();
        // 800 ms of looper time lets the work posted on resume run before the delete button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        controller.get().findViewById(R.id.m4399_ope_record_video_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_id_btn_dialog_right).performClick();
    }
}
