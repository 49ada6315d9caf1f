/*
 * Opens a stored video in whatever player the device offers: it builds a content uri through the
 * FileProvider, grants read access on the view intent and shows a toast when no app can take it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Plays a stored video in the device's video player, handed over through the SDK's FileProvider.
 */
public class VideoPlayer {
    /**
     * Plays the file at path, which lies in the video folder dir (the folder the FileProvider
     * serves as "op_video").
     */
    public static void play(Activity activity, String path, String dir) {
        // The authority is the app's package, then the configured authority option, then
        // ".FileProvider"; getUriForFile only accepts it when the manifest declares the same
        // string.
        String authority = activity.getApplicationInfo().packageName + "."
                + Sdk.getOptions().authority + ".FileProvider";
        // Only the file name of path is kept and looked up in dir, so a path in another folder
        // still maps to the file of that name in dir.
        Uri uri = FileProvider.getUriForFile(activity, authority, new File(dir, new File(path).getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.show(R.string.m4399_record_video_no_player);
        }
    }
}
