/*
 * Opens the coupon selector for the current pay record and stores it on the page view, so a
 * channel switch can close it. The current coupon id is both the dialog's selection and the
 * baseline given to CouponSelectedCallback; cancelling refetches coupons. Without a record,
 * nothing opens and nothing is reported.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;

class CouponSelectClickListener implements View.OnClickListener {
    final PayPageView pageView;
    final Activity activity;
    final View view;

    CouponSelectClickListener(PayPageView pageView, Activity activity, View view) {
        this.pageView = pageView;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        final PayRecord pr = pageView.record();
        if (pr == null) {
            return;
        }

        // 打开优惠券选择框
        StatsReporter.report(51);
        final String selected = pr.couponId();
        pageView.couponDialog = new CouponSelectorDialog(
                activity,
                selected,
                pageView.couponChanged,
                new CouponSelectedCallback(this, selected, pr),
                new CouponCancelCallback(this)
        );
        pageView.couponDialog.show();
    }
}
