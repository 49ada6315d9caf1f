/*
 * Holds one stored video as VideoDatabase writes and reads it. The short constructor stamps a new
 * record with the current time and id 0. VideoDatabase.insert then fills in the id, and query
 * rebuilds records with the full constructor.
 */
package cn.m4399.operate.video.record.storage;

/**
 * One stored video: its file, its thumbnail file ("" when none was made), its length in ms, its
 * type (0 for my videos, 1 for drafts), the uid of its owner and when it was stored.
 */
public class VideoRecord {
    /**
     * Not final, because VideoDatabase.insert sets it after the row is written. It stays 0 for a
     * record that has not been stored.
     */
    long id;
    final String path;
    final String thumbnailPath;
    final long duration;
    final int type;
    final String uid;
    final long editTime;

    VideoRecord(String path, String thumbnailPath, long duration, int type, String uid) {
        // The wall-clock time of creation becomes editTime, which decides where the record falls
        // in VideoDatabase's newest-first order.
        this(0, path, thumbnailPath, duration, type, uid, System.currentTimeMillis());
    }

    VideoRecord(long id, String path, String thumbnailPath, long duration, int type, String uid,
                long editTime) {
        this.id = id;
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.duration = duration;
        this.type = type;
        this.uid = uid;
        this.editTime = editTime;
    }

    public String getVideoPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public long getEditTime() {
        return editTime;
    }

    @Override
    public String toString() {
        // Leaves out the thumbnail path and the edit time.
        return "VideoRecord{id=" + id + ", path='" + path + "', duration=" + duration
                + ", type=" + type + ", uid='" + uid + "'}";
    }
}
