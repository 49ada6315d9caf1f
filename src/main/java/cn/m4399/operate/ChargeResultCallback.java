package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.AlResult;

/**
 * Sets the coupon tip after the new-coupon check. Each branch leaves the tip in exactly one state:
 * hidden, new-coupon notice, or auto-selected tip.
 */
class ChargeResultCallback implements ResultCallback<ViewStates> {
    final RechargeCallback outer;

    ChargeResultCallback(RechargeCallback callback) {
        this.outer = callback;
    }

    @Override
    public void onResult(AlResult<ViewStates> result) {
        // The record or its channel may be gone by the time the check returns. In that case the
        // views are left untouched.
        if (outer.pageView.record() == null || outer.pageView.record().channel() == null) {
            return;
        }

        PayRecord payRecord = outer.pageView.record();
        if (payRecord.channel().excludesCoupon()) {
            // Coupons are unavailable, do not show coupon selection tip.
            outer.pageView.setCouponTipVisibility(outer.view, View.GONE);
        } else if (outer.payController.couponReceiver().hasNew()) {
            // Received more coupons.
            outer.pageView.showMoreCoupon(outer.activity, outer.view);
        } else if (!outer.pageView.couponChanged) {
            // Received no other new coupon, user did not change the
            // pre-selected coupon. So continue to show the auto selected
            // coupon tip.
            outer.pageView.showAutoSelectedCoupon(outer.view);
        } else {
            // received no more coupon, user had selected a coupon.
            // just set the coupon tip to gone.
            outer.pageView.setCouponTipVisibility(outer.view, View.GONE);
        }
    }
}
