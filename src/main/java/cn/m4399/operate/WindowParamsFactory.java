/*
 * Makes the layout params for a small floating window over the current activity; every call
 * returns a fresh object, so a caller may change x and y freely.
 */
package cn.m4399.operate;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class WindowParamsFactory {

    /**
     * Params for a small floating window over the activity: wrap-sized, placed by x and y from the
     * top-left corner, transparent, and never taking focus or keys from the game.
     */
    public static WindowManager.LayoutParams create() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath; FLAG_LAYOUT_IN_SCREEN
        // lets x and y be measured against the whole screen.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;
        lp.y = 0;
        return lp;
    }
}
