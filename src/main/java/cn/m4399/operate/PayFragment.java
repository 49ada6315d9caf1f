/*
 * Fragment half of the pay page, working on PayController's singleton session. Channel choices go
 * to the session record, a confirm click calls submit, and back calls finish with a cancelled
 * result. Its two UI flags live in the fragment and round-trip through the saved-instance Bundle,
 * so PayPageView gets the same values after re-creation.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The pay page in OperateActivity: it inflates the page, lets PayPageView bind it for the session's
 * record and loads the coupons. It keeps whether the channel list is expanded and whether the user
 * changed the coupon, so a re-created page binds the same way. The confirm area pays; leaving the
 * page without paying ends the session as cancelled.
 */
public class PayFragment extends AbsFragment implements ChannelActionHandler, PayCallback {
    private static final String KEY_EXPANDED = "PayFragment.KEY_EXPANDED";
    private static final String KEY_COUPON_CHANGED = "PayFragment.KEY_COUPON_CHANGED";

    private final PayPageView page = new PayPageView();
    private boolean expanded;
    private boolean couponChanged;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_pay_page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored before page.show, so the rebuilt page starts with the saved expansion and
        // coupon state; on a first creation both stay false.
        if (savedInstanceState != null) {
            expanded = savedInstanceState.getBoolean(KEY_EXPANDED);
            couponChanged = savedInstanceState.getBoolean(KEY_COUPON_CHANGED);
        }
        final AbsActivity activity = (AbsActivity) requireActivity();
        // The fragment is passed twice: once as the channel handler and once as the coupon
        // callback.
        page.show(activity, view, expanded, couponChanged, this, this);
        page.fetchCoupons(activity, view);
        view.findViewById(R.id.m4399_ope_pay_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the hosting activity, so the status page can be added to it when the pay
                // result returns.
                PayController.getInstance().submit(activity);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_EXPANDED, expanded);
        outState.putBoolean(KEY_COUPON_CHANGED, couponChanged);
    }

    @Override
    public void onChannelSelected(String channelId, boolean expanded) {
        this.expanded = expanded;
        // The choice is stored on the shared record, which submit later reads to pick the pay
        // handler; getOrder must be non-null, so this needs a created order.
        PayController.getInstance().getOrder().selectChannel(channelId);
    }

    @Override
    public void onCouponSelected(boolean auto, String couponId) {
        // A default pick made by the page does not count as a user change. Only a manual pick sets
        // couponChanged, and nothing here sets it back to false.
        if (!auto) {
            couponChanged = true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Ends the session as cancelled; if the session already finished, finish ignores this
        // call.
        PayController.getInstance().finish(new AlResult<Void>(PayStatus.CANCELLED, false,
                R.string.m4399_ope_pay_status_cancelled_details));
        return false;
    }
}
