/*
 * Checks that a recorded file still exists, has the record manager mark it saved and tells the
 * user by toast in either case.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.video.record.container.RecordManager;

import java.io.File;

/**
 * Keeps a finished recording: it is stored among the drafts of the video list.
 */
public class VideoSaver {
    /**
     * Stores the file (its thumbnail is made in the background) and tells the user under which
     * name; a missing file is only reported.
     */
    public static void save(Activity activity, String path, String name) {
        if (path == null || !new File(path).exists()) {
            Toaster.show(R.string.m4399_record_save_failed);
            return;
        }
        // The record is marked by its path; name only appears in the toast.
        RecordManager.getInstance().markSaved(path);
        Toaster.show(activity.getString(R.string.m4399_record_saved_as, name));
    }
}
