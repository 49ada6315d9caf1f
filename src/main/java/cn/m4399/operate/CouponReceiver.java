/*
 * check sends the same request as CouponLoader but parses the answer as ViewStates, and caches it
 * on success. hasNew, latest and viewState read that cache, and clear resets it to an empty
 * ViewStates. The callback gets the raw result, failed or not.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Checks which coupons the user received lately, for the pay page's new-coupon tip and the order
 * block's notice. It keeps the last answer; a failed check keeps the one before.
 */
public class CouponReceiver {
    private ViewStates states = new ViewStates();

    void check(int money, final ResultCallback<ViewStates> callback) {
        CouponLoader.request(money).execute(ViewStates.class, new ResultCallback<ViewStates>() {
            @Override
            public void onResult(AlResult<ViewStates> result) {
                if (result.success()) {
                    states = result.data();
                }
                callback.onResult(result);
            }
        });
    }

    boolean hasNew() {
        return !states.received.isEmpty();
    }

    /**
     * The newest received coupon, null when there is none.
     */
    ViewStates.Received latest() {
        // Takes index 0 of the answer's list as the newest.
        return hasNew() ? states.received.get(0) : null;
    }

    /**
     * The order block of the current record: its money, its commodity and the notice.
     */
    ViewStates.ViewState viewState() {
        // The money and the commodity come from the live order. Only the notice comes from the
        // cached answer, which may be from an earlier check or empty.
        PayRecord record = PayController.getInstance().getOrder();
        return new ViewStates.ViewState()
                .text(R.id.m4399_ope_pay_order_money,
                        ResUtils.format(R.string.m4399_ope_pay_money_fmt, record.order.money()))
                .text(R.id.m4399_ope_pay_order_commodity, record.getCommodity().getName())
                .text(R.id.m4399_ope_pay_order_notice, states.notice);
    }

    void clear() {
        states = new ViewStates();
    }
}
