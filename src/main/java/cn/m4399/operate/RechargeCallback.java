/*
 * Runs when the coupon loader finishes for the pay page. If the user has not changed the coupon,
 * it selects the controller's default coupon for the current channel and reports it to the page's
 * PayCallback with true. It then refreshes the page and has the coupon receiver check the same
 * amount. A ChargeResultCallback then decides the coupon tip. A missing record stops it before any
 * of this.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.AlResult;

class RechargeCallback implements ResultCallback<Void> {
    final PayPageView pageView;
    final Activity activity;
    final View view;
    final PayController payController;
    final int money;

    RechargeCallback(PayPageView pageView,
                     Activity activity,
                     View view,
                     PayController payController,
                     int money) {
        this.pageView = pageView;
        this.activity = activity;
        this.view = view;
        this.payController = payController;
        this.money = money;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        final PayRecord payRecord = pageView.record();
        if (payRecord == null) {
            return;
        }

        if (!pageView.couponChanged) {
            // Auto select the default coupon while user has not changed it.
            String selected = PayController.getInstance().defaultCoupon(payRecord.channelId());
            payRecord.selectCoupon(selected);

            pageView.callback.onCouponSelected(true, selected);
        }

        // Refresh views after get coupons list.
        pageView.refreshPayViews(activity, view);

        payController.couponReceiver().check(money, new ChargeResultCallback(this));
    }
}
