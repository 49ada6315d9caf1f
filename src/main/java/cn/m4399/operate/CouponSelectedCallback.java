package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.AlResult;

/**
 * selectedId is the coupon id when the selector opened. Choosing that same id again changes
 * nothing and reports nothing.
 */
class CouponSelectedCallback implements ResultCallback<String> {
    final CouponSelectClickListener outer;
    final String selectedId;
    final PayRecord record;

    CouponSelectedCallback(CouponSelectClickListener listener, String s, PayRecord r) {
        outer = listener;
        selectedId = s;
        record = r;
    }

    @Override
    public void onResult(AlResult<String> result) {
        final String newSelection = result.data();
        // 当用户重新选了优惠券
        if (!TextUtils.equals(newSelection, selectedId)) {
            // 记录优惠券重新选择的统计
            StatsReporter.report(53);
            // 选择了新的
            record.selectCoupon(newSelection);
            outer.pageView.couponChanged = true;

            // Triggers coupon selection action.
            outer.pageView.callback.onCouponSelected(false, newSelection);

            // 重新显示优惠信息和优惠明细
            outer.pageView.refreshPayViews(outer.activity, outer.view);
            // An auto-selected tip no longer applies after a manual pick, so it is hidden. A
            // new-coupon notice, marked by couponShown, stays visible.
            if (!outer.pageView.couponShown) {
                outer.pageView.setCouponTipVisibility(outer.view, View.GONE);
            }
        }
    }
}
