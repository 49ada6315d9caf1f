/*
 * Keeps the latest answer's coupons; each update replaces them, so isAvailable reflects only the
 * most recent answer.
 */
package cn.m4399.operate.recharge.status;

import org.json.JSONObject;

/**
 * The success coupons of the session's paid order, as the status query answered them. They are
 * available once an answer carried them.
 */
public class CouponState {
    private SuccessCoupons coupons;

    /**
     * @param json the answer's "coupons", null for none
     */
    public void update(JSONObject json) {
        // A null object clears coupons that an earlier answer set.
        coupons = json == null ? null : new SuccessCoupons(json);
    }

    public boolean isAvailable() {
        return coupons != null;
    }

    public SuccessCoupons getCoupons() {
        return coupons;
    }
}
