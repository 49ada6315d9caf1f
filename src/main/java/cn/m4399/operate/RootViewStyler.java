/*
 * apply changes only the left and right padding and keeps top and bottom. Portrait sets both sides
 * to 0; landscape at density 2 gives 60 dp, i.e. 120 px, each.
 */
package cn.m4399.operate;

import android.view.ViewGroup;

/**
 * Fits a status page's root to the screen: in landscape its content is narrowed by side padding.
 */
public class RootViewStyler {

    public void apply(ViewGroup root) {
        int side = OperateCenter.getInstance().getConfig().isPortrait() ? 0 : ResUtils.dip2px(60.0F);
        root.setPadding(side, root.getPaddingTop(), side, root.getPaddingBottom());
    }
}
