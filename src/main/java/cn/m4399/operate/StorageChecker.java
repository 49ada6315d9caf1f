/*
 * check answers synchronously, on the caller's thread, through the callback, and shows a toast
 * only when space is short.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;

import java.io.File;

/**
 * Checks that the folder's volume has room for a recording before one starts.
 */
public class StorageChecker {
    /**
     * Below this many free bytes a recording is not started.
     */
    static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    /**
     * Answers OK when the folder's volume has at least MIN_FREE_BYTES free; otherwise it tells the
     * user and answers BAD.
     */
    public void check(Activity activity, String directory, ResultCallback<Void> callback) {
        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes. getUsableSpace gives 0 for a path
        // that doesn't exist, so such a directory fails the check.
        if (new File(directory).getUsableSpace() >= MIN_FREE_BYTES) {
            callback.onResult(AlResult.OK);
        } else {
            Toaster.show(activity.getString(R.string.m4399_record_storage_not_enough));
            callback.onResult(AlResult.BAD);
        }
    }
}
