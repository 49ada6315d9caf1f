/*
 * One static helper that puts an activity's window in full screen by combining a window flag with
 * the decor view's system UI flags.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {

    /**
     * Hides the status and navigation bars of the activity's window; a swipe from the edge shows
     * them for a moment.
     */
    public static void setFullScreen(Activity activity) {
        Window window = activity.getWindow();
        // FLAG_FULLSCREEN hides the status bar at the window level. The LAYOUT_ flags below let
        // content lay out behind both bars, so the layout doesn't shift when a swipe brings them
        // back.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
