/*
 * Base for pages in the SDK's hosting activity. Subclasses call setPageType to let the host rotate
 * with the sensor, restoreOrientation to set any fixed orientation back, and openFragment to push
 * the next page through the host's addFragment. Each of these goes through requireActivity, so it
 * must run while the fragment is attached, or it throws IllegalStateException.
 */
package cn.m4399.operate.component;

import android.content.pm.ActivityInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * A page that fills the screen of its host {@link AbsActivity}. It can let the page turn with the
 * device, give the host back the game's orientation, and open a following page in the same host.
 */
public abstract class AbsFullScreenFragment extends AbsFragment {
    /**
     * Page type 1 turns with the device; other types leave the host's orientation as it is.
     */
    protected void setPageType(int pageType) {
        if (pageType == 1) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Gives the host one of ActivityInfo's SCREEN_ORIENTATION_ values, such as the game's own.
     */
    protected void restoreOrientation(int orientation) {
        requireActivity().setRequestedOrientation(orientation);
    }

    /**
     * Shows the page in place of this one; with addToBackStack, back returns here.
     */
    protected void openFragment(Fragment fragment, boolean addToBackStack) {
        ((AbsActivity) requireActivity()).addFragment(fragment, addToBackStack);
    }

    /**
     * Finds a view in this page by id and sets its text; the id must name a TextView or a
     * subclass, or the cast fails.
     */
    protected void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }
}
