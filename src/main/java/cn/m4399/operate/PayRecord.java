/*
 * Parsed from the server's create-order answer through JsonResponseHandler, then kept as the
 * session's current record that PayPageBase reads through PayController. The user's choices change
 * only channelId and couponId. channel(), coupon() and payable() recompute from those ids on every
 * call, so switching to a channel that excludes coupons drops the coupon from the price without
 * clearing couponId.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One recharge as the server created it: the game's order, the order id, the commodity, the
 * order's channels, and the user's current choice of channel and coupon.
 */
public class PayRecord implements JsonResponseHandler {
    /**
     * parse doesn't fill it; payable() reads its money(), so it must be set before payable is
     * called.
     */
    public Order order;
    /**
     * orderId and channelId start as "" and commodity has an empty name, so the getters give
     * non-null values before parse; couponId starts null, meaning no coupon.
     */
    private String orderId = "";
    private Commodity commodity = new Commodity("");
    final List<ChannelItem> channels = new ArrayList<>();
    private String channelId = "";
    private String couponId;

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        // Judged from the JSON alone, with the same checker setup as ServiceConfig and
        // StatusInfo.Result.
        return new JsonChecker().expect(200, "code").requireKey("result").check(json);
    }

    /**
     * Reads "order_id", "commodity", the "channels" list and the default "channel".
     */
    @Override
    public void parse(JSONObject data) {
        // optString gives "" for a missing key, so a partial answer leaves empty ids rather than
        // null.
        orderId = data.optString("order_id");
        commodity = new Commodity(data.optString("commodity"));
        JSONArray list = data.optJSONArray("channels");
        // A missing "channels" array leaves the list as it is; entries are appended, not replaced.
        for (int i = 0; list != null && i < list.length(); i++) {
            channels.add(new ChannelItem(list.optJSONObject(i)));
        }
        // The server's default channel; selectChannel overwrites it when the user picks another.
        channelId = data.optString("channel");
    }

    public String getOrderId() {
        return orderId;
    }

    public Commodity getCommodity() {
        return commodity;
    }

    public String channelId() {
        return channelId;
    }

    /**
     * The selected channel, null when the order has none of that id.
     */
    public ChannelItem channel() {
        // isSelected decides the match and the first match wins, so with duplicate ids the earlier
        // item is returned.
        for (ChannelItem item : channels) {
            if (item.isSelected(channelId)) {
                return item;
            }
        }
        return null;
    }

    void selectChannel(String channelId) {
        this.channelId = channelId;
    }

    String couponId() {
        return couponId;
    }

    /**
     * @param couponId a coupon of the loaded list, or null for none
     */
    void selectCoupon(String couponId) {
        this.couponId = couponId;
    }

    /**
     * The selected coupon while it is loaded and the channel takes coupons, else null.
     */
    CouponInfo coupon() {
        ChannelItem channel = channel();
        // Any one of the three conditions means no coupon, whatever couponId holds; otherwise the
        // loader's entry for the id is returned.
        if (couponId == null || channel == null || channel.excludesCoupon()) {
            return null;
        }
        return PayController.getInstance().couponLoader().find(couponId);
    }

    boolean hasCoupon() {
        return coupon() != null;
    }

    /**
     * The money left to pay after the coupon, never below 0.
     */
    int payable() {
        CouponInfo coupon = coupon();
        // Example: money 600 with a 1000 coupon gives max(-400, 0) = 0; money 600 with a 100
        // coupon gives 500.
        return coupon == null ? order.money() : Math.max(order.money() - coupon.amount, 0);
    }

    /**
     * What the order buys, as the server names it.
     */
    public static class Commodity {
        private final String name;

        Commodity(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
