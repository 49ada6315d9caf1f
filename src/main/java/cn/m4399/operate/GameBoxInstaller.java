/*
 * Builds the download page URL with the reason and this app's package name as query values, and
 * opens it with ACTION_VIEW.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the player to the game box app's download page, to install it or to upgrade an old one.
 */
public class GameBoxInstaller {
    private static final String DOWNLOAD_URL = "https://api.example/openapiv2/gamebox-download.html";

    public void install(Activity activity, boolean upgrade) {
        Uri uri = Uri.parse(DOWNLOAD_URL).buildUpon()
                .appendQueryParameter("type", upgrade ? "upgrade" : "install")
                .appendQueryParameter("from", activity.getPackageName())
                .build();
        // When no app handles the view intent, an ActivityNotFoundException reaches the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
