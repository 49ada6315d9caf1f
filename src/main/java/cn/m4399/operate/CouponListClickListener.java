/*
 * Opens the list of all coupons from the configured list source, passing the id of the latest
 * received coupon, and reports statistic 107. When the list closes, CouponListDismissListener has
 * the page view fetch coupons again, which reloads them and refreshes the pay views.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.provider.SdkProvider;

class CouponListClickListener implements View.OnClickListener {
    final PayPageView pageView;
    final Activity activity;
    final View view;

    CouponListClickListener(PayPageView pageView, Activity activity, View view) {
        this.pageView = pageView;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        final CouponListDialog dialog = new CouponListDialog(
                activity,
                SdkProvider.getInstance().getConfig().coupon.listSource,
                true,
                PayController.getInstance().couponReceiver().latest().coupon.id,
                false);

        dialog.show();
        // 优惠券列表框消失时，重新获取一次优惠券列表，刷新优惠信息
        dialog.setOnDismissListener(new CouponListDismissListener(this));
        // 打开所有可用优惠券的列表框
        StatsReporter.report(107);
    }
}
