package cn.m4399.operate;

/**
 * Hears the pay page's coupon choice.
 */
public interface PayCallback {
    /**
     * @param auto     true when the page chose the default coupon itself, false for the user's pick
     * @param couponId the chosen coupon, null for none
     */
    void onCouponSelected(boolean auto, String couponId);
}
