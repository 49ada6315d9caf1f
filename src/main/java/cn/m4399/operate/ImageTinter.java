/*
 * Applies a single-colour PorterDuff filter to an ImageView. Any mode other than 1 falls back to
 * SRC_IN.
 */
package cn.m4399.operate;

import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * Colours an ImageView's image with a colour filter.
 */
public class ImageTinter {

    /**
     * @param mode 0 paints the image in the colour, keeping only its shape (SRC_IN); 1 multiplies
     *             the image by the colour, keeping its shading (MULTIPLY)
     */
    public static void tint(ImageView view, int color, int mode) {
        // setColorFilter replaces any filter set before.
        view.setColorFilter(color, mode == 1 ? PorterDuff.Mode.MULTIPLY : PorterDuff.Mode.SRC_IN);
    }
}
