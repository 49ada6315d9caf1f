/*
 * Keeps recorded videos as .mp4 files named by creation time under op_video in the app's external
 * files dir. A VideoDatabase row for each records its path, thumbnail, duration, type and user.
 * Every database call is serialized on one static lock, while file operations run outside it.
 * generateThumbnail reads a video in the background, writes a JPEG frame next to it and inserts
 * the row, so the row appears only after that task ends. currentPath tracks the last file made by
 * getOrCreateVideoFile.
 */
package cn.m4399.operate.video.record.storage;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoStorage {
    private static final String VIDEO_DIR_NAME = "op_video";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String DB_NAME = "OpVideo.db";
    private static final String DB_TABLE_NAME = "op_video";
    /**
     * Static, so every VideoStorage instance serializes on the same lock, even though each builds
     * its own VideoDatabase on the same name.
     */
    private static final Object LOCK = new Object();

    /**
     * Resolved when the object is built, so the SDK context must already be available.
     */
    private final String videoDir = FileUtils.join(
            Sdk.getContext().getExternalFilesDir(null).getAbsolutePath(),
            VIDEO_DIR_NAME);
    private final VideoDatabase database = new VideoDatabase(DB_NAME, DB_TABLE_NAME);
    private String currentPath;

    /**
     * Only builds a name; neither the directory nor the file is created.
     */
    public String buildVideoPath() {
        return FileUtils.join(videoDir, System.currentTimeMillis() + VIDEO_EXTENSION);
    }

    public boolean recordExists(VideoRecord record) {
        return new File(record.path).exists();
    }

    /**
     * Returns null when the query yields no rows.
     */
    public VideoRecord getLatestRecord() {
        synchronized (LOCK) {
            VideoRecord[] records = database.queryLatest();
            if (records.length>0){
                return records[0];
            }

            return null;
        }
    }

    /**
     * Type 0 rows, which ThumbnailTask also uses for clips requested as type 2.
     */
    public VideoRecord[] getMyVideoRecords() {
        synchronized (LOCK) {
            return database.queryByType(0);
        }
    }

    public String ensureVideoDir() {
        FileUtils.mkdirs(videoDir);
        return videoDir;
    }

    /**
     * With false, returns the last created path, or null before any. With true, currentPath is
     * replaced before creation, so it changes even when null is returned.
     */
    public String getOrCreateVideoFile(boolean createNew) {
        if (!createNew) {
            return currentPath;
        }

        if (FileUtils.mkdirs(videoDir)) {
            // Get new file path.
            currentPath = FileUtils.join(videoDir, System.currentTimeMillis() + VIDEO_EXTENSION);
            boolean success = true;
            try {
                // createNewFile returns false when a file already exists at the path, and that
                // leads to null.
                success = new File(currentPath).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (success) {
                Logger.e("use video file: %s", currentPath);
                return currentPath;
            }
        }

        return null;
    }

    public void deleteByPath(String filePath) {
        synchronized (LOCK) {
            database.deleteByPath(filePath);
        }
    }

    /**
     * Type 1 rows. PublishDialog's wrapper deletes rows of this type after a successful share.
     */
    public VideoRecord[] getDraftRecords() {
        synchronized (LOCK) {
            return database.queryByType(1);
        }
    }

    public void generateThumbnail(String videoFile, int videoType) {
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                videoFile,
                String.valueOf(videoType));
    }

    void saveRecord(VideoRecord record) {
        synchronized (LOCK) {
            database.insert(record);
        }
    }

    /**
     * Files are deleted outside the lock, then the row inside it. PublishDialog passes false, so
     * the files stay on disk.
     */
    public void removeRecord(VideoRecord record, boolean withFile) {
        // Delete corresponding files.
        if (withFile) {
            FileUtils.delete(record.path);
            FileUtils.delete(record.thumbnailPath);
        }

        synchronized (LOCK) {
            // Delete from the database.
            database.delete(record.id);
        }
    }

    public VideoRecord findRecord(String filepath) {
        synchronized (LOCK) {
            return database.queryByPath(filepath);
        }
    }

    /**
     * The file name of the last created video file, "" before the first.
     */
    public String getLastRecordName() {
        return currentPath == null ? "" : new File(currentPath).getName();
    }

    /**
     * A record stored today counts as new.
     */
    public boolean isNew(VideoRecord record) {
        return DateUtils.isToday(record.editTime);
    }

    /**
     * Not static, so it can call the outer saveRecord and reach its database and lock.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private static final int FRAME_COUNT = 5;
        private static final int FRAME_INTERVAL_US = 500000; // 0.5s.

        public ThumbnailTask() {
        }

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                String videoFile = params[0];
                metadataRetriever.setDataSource(videoFile);
                // The type arrives as a string because all AsyncTask params share one type.
                int videoType = Integer.parseInt(params[1]);

                long duration;
                if (videoType == 2) {
                    // Use the selected duration as the video duration for clip.
                    duration = RecordSettings.getSelectedDuration() * 1000L;
                    videoType = 0;
                } else {
                    // Test the duration of video source.
                    duration = Long.parseLong(metadataRetriever
                            .extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                // A zero or negative duration also saves no row.
                if (duration <= 0) {
                    return null;
                }

                Bitmap bitmap = null;
                // Tries 0, 0.5, 1.0, 1.5 and 2.0 seconds and keeps the first frame that decodes.
                // If none does, the row is still saved with an empty thumbnail path.
                for (int i = 0; i < FRAME_COUNT; i++) {
                    bitmap = metadataRetriever
                            .getFrameAtTime(FRAME_INTERVAL_US * i, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (bitmap != null) {
                        break;
                    }
                }

                // Save the relevant info.
                saveResult(videoFile, duration, videoType, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private void saveResult(String videoFile,
                                long duration,
                                int videoType,
                                Bitmap thumbnail) {
            // Stays empty when no frame was decoded.
            String thumbnailFile = "";
            if (thumbnail != null) {
                try {
                    // Derives the name from the video's, so 123.mp4 becomes 123-thumbnail.jpg in
                    // the same folder.
                    thumbnailFile = videoFile.replace(VIDEO_EXTENSION, "-thumbnail.jpg");
                    File file = new File(thumbnailFile);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }
                    Logger.e("write thumbnail %s success", thumbnailFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The uid is read when the task finishes, not when generation was requested.
            VideoRecord record = new VideoRecord(videoFile,
                    thumbnailFile,
                    duration,
                    videoType,
                    SdkProvider.getInstance()
                            .user().uid);
            saveRecord(record);
        }
    }

    /**
     * Rounds to the nearest second first. 65400 ms gives 65 s and "01:05"; 3725400 ms gives 3725
     * s, so h=1, m=2, s=5 and "1:02:05". Hours appear only when nonzero.
     */
    public String formatDuration(long durationMs) {
        long seconds = Math.round(durationMs / 1000f);
        long s = seconds % 60;
        long m = seconds % 3600 / 60;
        long h = seconds / 3600;
        return h <= 0
                ? String.format(Locale.CHINA, "%02d:%02d", m, s)
                : String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
    }
}
