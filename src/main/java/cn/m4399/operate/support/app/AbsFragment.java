/*
 * Supplies the common page lifecycle. onCreateView inflates the subclass layout without attaching
 * it, stores it in rootView, and lets initViews bind views; the view helpers then search that
 * root. close() posts to the main looper and either pops the back stack or finishes the host
 * activity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the SDK's pages. The subclass names its layout in getLayoutId() and looks up its views
 * in initViews(), which runs right after the layout is inflated.
 */
public abstract class AbsFragment extends Fragment {
    protected View rootView;

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return rootView;
    }

    protected View findView(int id) {
        // rootView is null until onCreateView runs, so the view helpers are for initViews and
        // later.
        return rootView.findViewById(id);
    }

    protected void setViewVisible(int id, boolean visible) {
        // GONE frees the view's space in the layout, unlike INVISIBLE.
        findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by {@link AbsActivity} on a back press while this page is on top. Returns true to keep
     * the press; false lets the activity go back as usual.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Finishes the host activity.
     */
    protected void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Leaves this page: back to the previous page when there is one on the back stack, otherwise
     * the host activity finishes. May be called from any thread (a page's script, for example);
     * it runs on the main thread, and not at all once the page is gone.
     */
    public void close() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The post may run after the page was removed, when it has no fragment manager, so
                // in that case it ends quietly.
                if (!isAdded()) {
                    return;
                }
                FragmentManager manager = getParentFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                } else {
                    finish();
                }
            }
        });
    }
}
