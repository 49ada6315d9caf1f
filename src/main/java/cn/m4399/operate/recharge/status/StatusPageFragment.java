/*
 * Hosts one status page. getLayoutId picks the page from the KEY_CLICK_TO_SUCCEED argument, and
 * onViewCreated binds it, so it depends on getLayoutId having run first. On each resume, the
 * history entry page queries the pay result and, when told, puts in a new instance with the flag
 * set. Back hands the outcome to PayController.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.PayController;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Shows the session's status in OperateActivity: the page StatusPages.createFragment picks is
 * inflated and bound here. The processing page asks the server again each time it shows; once the
 * order is no longer processing, this page is replaced by the one for the new status (a paid
 * order then gets the page that waits for the final result and closes). Leaving the page ends the
 * session with its status.
 */
public class StatusPageFragment extends AbsFragment {
    static final String KEY_CLICK_TO_SUCCEED = "StatusPageFragment.KEY_CLICK_TO_SUCCEED";

    private StatusFragment page;

    @Override
    protected int getLayoutId() {
        Bundle args = getArguments();
        // Missing arguments read as false, which gives the page for a first showing.
        page = StatusPages.createFragment(args != null && args.getBoolean(KEY_CLICK_TO_SUCCEED));
        return page.layoutRes;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the bound page completes, this fragment finishes.
        page.bindView((AbsActivity) requireActivity(), view, new Callback() {
            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only this page type queries again; the other pages show what they were bound with.
        if (page instanceof StatusPages.HistoryEntryFragment) {
            ((StatusPages.HistoryEntryFragment) page).queryPayResult(requireActivity(), new Callback() {
                @Override
                public void onComplete() {
                    // The answer can arrive after this fragment has left, and requireActivity
                    // would then throw.
                    if (!isAdded()) {
                        return;
                    }
                    StatusPageFragment next = new StatusPageFragment();
                    Bundle args = new Bundle();
                    // The flag makes the replacement pick its page as a follow-up to this one.
                    args.putBoolean(KEY_CLICK_TO_SUCCEED, true);
                    next.setArguments(args);
                    ((AbsActivity) requireActivity()).addFragment(next, false);
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // The listener is empty because the result reaches the game through the session's end, not
        // through this page.
        PayController.getInstance().handleResult(new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                // The page is leaving; the game has heard the result through the session's end.
            }
        });
        return false;
    }
}
