/*
 * When the coupon list dialog is dismissed, asks the page view to fetch coupons again, which
 * reloads them and refreshes the pay views.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class CouponListDismissListener implements DialogInterface.OnDismissListener {
    final CouponListClickListener outer;

    CouponListDismissListener(CouponListClickListener listener) {
        outer = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        outer.pageView.fetchCoupons(outer.activity, outer.view);
    }
}
