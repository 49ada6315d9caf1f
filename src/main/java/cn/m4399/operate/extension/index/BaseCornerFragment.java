/*
 * Base for web fragments in OperateActivity whose layout wraps the page in a CornerLinearLayout.
 * initViews() makes that panel flat when the static fullscreen flag is set. start() passes the
 * fragment class, mode, title and url to HtmlFragment's builder, which launches OperateActivity
 * with the given theme.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A web page in OperateActivity inside a panel with rounded top corners; a fullscreen page's
 * panel is flat. Its layout adds a tool container (m4399_ope_id_ll_container) under the bar.
 */
public class BaseCornerFragment extends HtmlFragment {
    /**
     * Set by the page's opener for the next page.
     */
    public static boolean fullscreen;

    public static void start(Activity activity, Class<? extends BaseCornerFragment> fragment, int mode,
                             int themeRes, String title, String url) {
        // Subclasses pick their own fragment class, so the same launcher serves every cornered
        // page.
        HtmlFragment.builder().fragment(fragment).mode(mode).title(title).url(url)
                .start(activity, themeRes, OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_uc_corner_fragment;
    }

    @Override
    protected void initViews() {
        // The base views are built first so the container can be found. fullscreen is read only
        // here, so it must be set before the next page builds its views.
        super.initViews();
        ((CornerLinearLayout) findView(R.id.m4399_ope_id_cl_container)).setFlat(fullscreen);
    }

    /**
     * Turns the host activity to the orientation (an ActivityInfo.SCREEN_ORIENTATION_ value; -1
     * keeps it).
     */
    protected void applyOrientation(int orientation) {
        // -1 leaves the orientation alone. A fragment no longer attached has no activity to turn.
        if (orientation != -1 && getActivity() != null) {
            getActivity().setRequestedOrientation(orientation);
        }
    }
}
