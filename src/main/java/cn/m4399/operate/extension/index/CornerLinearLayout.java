/*
 * Clips everything its children draw to a path whose top corners are rounded by a radius read from
 * resources. setFlat() switches the clipping off or on and invalidates, so the next draw uses the
 * new shape.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.R;

/**
 * A LinearLayout whose top corners are rounded, its content clipped to them; a flat one has
 * square corners.
 */
public class CornerLinearLayout extends LinearLayout {
    private final Path clip = new Path();
    private final float radius;
    /**
     * False by default, so a new layout draws rounded corners until setFlat(true) is called.
     */
    private boolean flat;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen.m4399_ope_uc_corner_radius);
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A flat layout draws its children unclipped.
        if (flat) {
            super.dispatchDraw(canvas);
            return;
        }
        clip.reset();
        // The eight radii are x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two are rounded. The path is rebuilt on every draw, so it
        // follows size changes.
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
        // The canvas is saved and restored so the clip does not reach drawing that happens after
        // the children.
        canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
