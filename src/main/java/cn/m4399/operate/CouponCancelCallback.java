/*
 * When the coupon selector is cancelled, refetches coupons through the page view, so the pay views
 * are rebuilt with fresh data.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

class CouponCancelCallback implements ResultCallback<Void> {
    final CouponSelectClickListener outer;

    CouponCancelCallback(CouponSelectClickListener listener) {
        outer = listener;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // 重新获取一次优惠券列表，刷新优惠信息
        outer.pageView.fetchCoupons(outer.activity, outer.view);
    }
}
