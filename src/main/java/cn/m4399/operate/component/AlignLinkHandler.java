/*
 * Dispatches a clicked link by its URI scheme. http and https links open in a full-screen HTML
 * dialog with style 0, which keeps the title bar and its close button. Every other link goes to
 * the system as an ACTION_VIEW intent.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Routes a link clicked in an AlignTextView: a web link opens in the SDK's full-screen page over
 * the game, any other link (tel:, mailto:, an app's scheme) goes to the app that handles it.
 */
public class AlignLinkHandler {

    /**
     * @param source the label listener the click came through
     */
    public static void handle(Activity activity, ResultCallback<String> source, String link) {
        Logger.debug("Link %s clicked in %s", link, source);
        Uri uri = Uri.parse(link);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            new HtmlFullScreenDialog(activity, link, 0, new AbsDialog.Builder()).show();
            return;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app for link " + link);
        }
    }
}
