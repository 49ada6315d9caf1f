/*
 * Exercises VideoStorage through the RecordManager singleton under Robolectric. A stub server is
 * started and a game is set up before each test, and the server is stopped after it. The static
 * store helper writes a tiny video file and registers its duration and first frame with the shadow
 * metadata retriever so thumbnail generation can read them. It then blocks until storage reports
 * the record; VideoListTest reuses this helper. The tests cover duration formatting, where the
 * thumbnail is placed, and the share flow from the publish dialog to the intents it starts.
 */
package cn.m4399.operate.video.record.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.GridView;

import cn.m4399.operate.R;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.container.RecordManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoStorageTest {
    private StubServer server;
    private Activity activity;
    private VideoStorage storage;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = RecordManagerTest.setUpGame();
        // Taken from the singleton, so the tests use the same instance that the publish dialog and
        // the video list work on.
        storage = RecordManager.getInstance().storage;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * Stores a video file of the length and type, with a first frame, and waits for its record.
     */
    public static VideoRecord store(VideoStorage storage, long duration, int type) throws Exception {
        // The video directory is ensured before a file path is requested and opened for writing.
        storage.ensureVideoDir();
        String path = storage.getOrCreateVideoFile(true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The content is only a few bytes: the duration and frame that the tests rely on come
            // from the shadow retriever below, not from these bytes.
            out.write(new byte[]{1, 2, 3});
        }
        // Robolectric's retriever returns only what was registered for a path, so without this the
        // stored record would have no duration to read.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
        // A 4x4 frame at time 0 gives thumbnail generation a bitmap to write beside the video.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        storage.generateThumbnail(path, type);
        // The record appears only after generateThumbnail has done its work, so the helper polls
        // findRecord rather than reading it at once.
        TestSupport.waitUntil(() -> storage.findRecord(path) != null);
        // A short pause keeps successive calls at least 2 ms apart; VideoListTest expects the
        // later-stored video to be listed first.
        Thread.sleep(2);
        return storage.findRecord(path);
    }

    @Test
    public void durationsShowRoundedMinutesAndSeconds() {
        // 65400 ms is 65.4 s, which rounds to 65 s and gives "01:05". 59500 ms is 59.5 s, which
        // rounds up to 60 s and carries into the minute as "01:00". 3725400 ms is 3725 s, which is
        // 1 h 2 min 5 s; the hour field is not zero-padded.
        assertEquals("01:05", storage.formatDuration(65400));
        assertEquals("01:00", storage.formatDuration(59500));
        assertEquals("1:02:05", storage.formatDuration(3725400));
    }

    @Test
    public void aThumbnailLiesBesideItsVideo() throws Exception {
        VideoRecord record = store(storage, 12000, 1);
        String video = record.getVideoPath();
        // The thumbnail path is the video path without its last four characters, followed by
        // "-thumbnail.jpg".
        assertEquals(video.substring(0, video.length() - 4) + "-thumbnail.jpg", record.getThumbnailPath());
        assertTrue(new File(record.getThumbnailPath()).exists());
        assertEquals(12000, record.getDuration());
        assertEquals(1, record.getType());
        // getLastRecordName holds only the file name, not the full path.
        assertEquals(new File(video).getName(), storage.getLastRecordName());
    }

    @Test
    public void aShareToTheGameBoxSendsItsIntent() throws Exception {
        if (Sdk.getOptions().authority.isEmpty()) {
            Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAuthority("operate"));
        }
        // Installing this package makes it the target of the first channel's share, as the
        // intent's package shows below.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.8.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        VideoRecord record = store(storage, 30000, 0);

        // Collects every callback from the publish dialog; the test waits until the first one
        // arrives.
        final List<AlResult<Void>> results = new ArrayList<>();
        RecordManager.getInstance().showPublishDialog(activity, record.getVideoPath(), results::add);
        GridView channels = ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_share_gv_channel);
        channels.performItemClick(null, 0, 0);
        TestSupport.waitUntil(() -> !results.isEmpty());

        assertTrue(results.get(0).success());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.SHARE_VIDEO", share.getAction());
        assertEquals("com.m4399.gamecenter", share.getPackage());
        // The extra is in seconds: the 30000 ms video gives 30.
        assertEquals(30, share.getIntExtra("duration", 0));
        assertNotNull(share.getStringExtra("video"));
        assertTrue(share.getStringExtra("video").startsWith("content://"));

        // A new video too short for the box: the box turns it down, QQ still takes it.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        VideoRecord clip = store(storage, 5000, 0);
        // The record is dropped first, so that the waits below can see the share flow add it back
        // and then remove it again.
        storage.removeRecord(clip, false);
        results.clear();
        RecordManager.getInstance().showPublishDialog(activity, clip.getVideoPath(), results::add);
        channels = ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_share_gv_channel);
        channels.performItemClick(null, 0, 0);
        // Clicking the first channel brings the 5000 ms clip's record back. After half a second of
        // main-looper time it is gone again, which is how the test sees that the first channel
        // declined the clip.
        TestSupport.waitUntil(() -> storage.findRecord(clip.getVideoPath()) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.waitUntil(() -> storage.findRecord(clip.getVideoPath()) == null);
        channels.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(results.get(0).success());
        // This intent is checked by the package of its component, because it names a component
        // rather than an action.
        assertEquals("com.tencent.mobileqq", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
