/*
 * Parses a coupon's JSON into final fields. A missing number gives 0, and a missing type counts as
 * 1.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * One coupon of the user's, as the coupon list answers it: a discount of amount yuan on orders of
 * at least minMoney. label is the short tag shown beside it (empty for none); type 1 is a regular
 * coupon, any other type a vip one.
 */
public class CouponInfo {
    public final String id;
    public final String name;
    public final int amount;
    public final int minMoney;
    public final String label;
    public final int type;

    public CouponInfo(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        amount = json.optInt("amount");
        minMoney = json.optInt("min_money");
        label = json.optString("label");
        type = json.optInt("type", 1);
    }

    /**
     * Whether the coupon can be used on an order of the money.
     */
    boolean usableFor(int money) {
        // Example: minMoney 30 allows an order of 30 but not one of 29. amount is not compared,
        // and minMoney 0 allows every order.
        return money >= minMoney;
    }
}
