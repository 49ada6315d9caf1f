// Part of the server stand-in (see StubServer): the recharge paths, with a small in-memory order store; no payment is taken.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Orders, coupons, the channel sign, the status query, coupon obtaining and the service contacts.
 * Requests are answered for the account of their state (CorePaths.signIn); reset() empties the
 * state.
 * - ORDERS: orders by id, as created: money, mark, commodity, uid, device, status (2 processing
 * until a test sets 0 paid or 3 failed: only a real server learns of a payment), and after a sign
 * the channel, coupon, payable money and query key.
 * - CHANNELS: the channels every order offers; COUPONS and RECEIVED: the coupons every user holds
 * and has lately received; SUCCESS_COUPONS: the coupons a paid order's query shows (null: none);
 * SERVICE: the service contacts; OBTAINED: "uid/coupon id" of obtained coupons; QUERIES: the
 * status queries the SDK sent.
 */
public final class PayPaths {
    public static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    public static final JSONArray CHANNELS = new JSONArray();
    public static final JSONArray COUPONS = new JSONArray();
    public static final JSONArray RECEIVED = new JSONArray();
    public static volatile JSONObject SUCCESS_COUPONS;
    public static final JSONObject SERVICE = new JSONObject();
    public static final List<String> OBTAINED = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> QUERIES = new CopyOnWriteArrayList<>();

    static {
        reset();
    }

    private PayPaths() {
    }

    public static void reset() {
        ORDERS.clear();
        OBTAINED.clear();
        QUERIES.clear();
        SUCCESS_COUPONS = null;
        try {
            clear(CHANNELS);
            CHANNELS.put(channel("77", "支付宝", true, true, "推荐", false))
                    .put(channel("55", "平台币", true, false, "", true))
                    .put(channel("68", "微信", false, false, "维护中", false));
            clear(COUPONS);
            clear(RECEIVED);
            SERVICE.put("qq", "800012345").put("phone", "400-123-4567");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The order of the game's mark, null when there is none.
     */
    public static JSONObject orderByMark(String mark) {
        for (JSONObject order : ORDERS.values()) {
            if (mark.equals(order.optString("mark"))) {
                return order;
            }
        }
        return null;
    }

    private static void clear(JSONArray array) {
        while (array.length() > 0) {
            array.remove(0);
        }
    }

    private static JSONObject channel(String id, String name, boolean enabled, boolean primary, String mark,
                                      boolean excludesCoupon) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("enabled", enabled)
                .put("primary", primary).put("mark", mark).put("excludes_coupon", excludesCoupon);
    }

    public static void register(StubServer server) {
        server.route("/openapiv2/pay-order.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONObject user = CorePaths.ACCOUNTS.get(String.valueOf(params.get("state")));
                if (user == null || !user.optString("uid").equals(params.get("uid"))) {
                    return StubServer.fail(403, "state not accepted");
                }
                int money = toInt(params.get("money"));
                String mark = params.get("mark");
                if (money <= 0 || mark == null || mark.isEmpty()) {
                    return StubServer.fail(400, "bad order");
                }
                String commodity = params.get("commodity");
                String id = "P" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                ORDERS.put(id, new JSONObject().put("order_id", id).put("money", money).put("mark", mark)
                        .put("commodity", commodity == null || commodity.isEmpty() ? money + "元充值" : commodity)
                        .put("uid", user.optString("uid")).put("passthrough", params.get("passthrough"))
                        .put("device", params.get("device")).put("cloud_device", params.get("cloud_device"))
                        .put("status", 2));
                return StubServer.ok(new JSONObject().put("order_id", id)
                        .put("commodity", ORDERS.get(id).optString("commodity"))
                        .put("channels", new JSONArray(CHANNELS.toString()))
                        .put("channel", "77"));
            }
        });
        server.route("/openapiv2/pay-coupons.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                if (CorePaths.ACCOUNTS.get(String.valueOf(params.get("state"))) == null) {
                    return StubServer.fail(403, "state not accepted");
                }
                return StubServer.ok(new JSONObject()
                        .put("list", new JSONArray(COUPONS.toString()))
                        .put("received", new JSONArray(RECEIVED.toString()))
                        .put("notice", RECEIVED.length() == 0 ? "" : "本单可用新到账的" + RECEIVED.length() + "张优惠券"));
            }
        });
        server.route("/openapiv2/pay-sign.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONObject order = owned(params, params.get("order_id"));
                if (order == null) {
                    return StubServer.fail(404, "no such order");
                }
                int payable = order.optInt("money") - couponAmount(params.get("coupon_id"));
                String key = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                order.put("channel", params.get("channel")).put("coupon_id", params.get("coupon_id"))
                        .put("payable", Math.max(payable, 0)).put("key", key);
                String info = "partner=\"stub\"&out_trade_no=\"" + key + "\"&total_fee=\"" + Math.max(payable, 0)
                        + "\"&body=\"" + params.get("body") + "\"";
                return StubServer.ok(new JSONObject().put("order", key).put("params", info).put("sign", digest(info)));
            }
        });
        server.route("/openapiv2/pay-query.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                QUERIES.add(params);
                JSONObject order = null;
                if (params.containsKey("order_id")) {
                    order = owned(params, params.get("order_id"));
                } else {
                    for (JSONObject candidate : ORDERS.values()) {
                        if (candidate.optString("key").equals(params.get("key")) && !candidate.optString("key").isEmpty()) {
                            order = owned(params, candidate.optString("order_id"));
                        }
                    }
                }
                if (order == null) {
                    return StubServer.fail(404, "no such order");
                }
                int status = order.optInt("status");
                JSONObject result = new JSONObject().put("status", status)
                        .put("details", status == 0 ? "订单" + order.optString("order_id") + "已到账"
                                : status == 2 ? "订单正在处理" : "订单支付失败")
                        .put("tips", status == 2 ? "银行处理中，一般5分钟内到账" : "");
                if (status == 0 && SUCCESS_COUPONS != null) {
                    result.put("coupons", new JSONObject(SUCCESS_COUPONS.toString()));
                }
                return StubServer.ok(result);
            }
        });
        server.route("/openapiv2/pay-coupon-obtain.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONObject user = CorePaths.ACCOUNTS.get(String.valueOf(params.get("state")));
                if (user == null) {
                    return StubServer.fail(403, "state not accepted");
                }
                String key = user.optString("uid") + "/" + params.get("coupon_id");
                if (OBTAINED.contains(key)) {
                    return StubServer.fail(409, "已领取过该优惠券");
                }
                OBTAINED.add(key);
                return new JSONObject().put("code", 200).put("message", "领取成功").put("result", new JSONObject());
            }
        });
        server.route("/openapiv2/pay-service.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return StubServer.ok(new JSONObject(SERVICE.toString()));
            }
        });
    }

    /**
     * The order of the id when it belongs to the account of the request's state.
     */
    private static JSONObject owned(Map<String, String> params, String orderId) {
        JSONObject user = CorePaths.ACCOUNTS.get(String.valueOf(params.get("state")));
        JSONObject order = orderId == null ? null : ORDERS.get(orderId);
        return user == null || order == null || !order.optString("uid").equals(user.optString("uid")) ? null : order;
    }

    private static int couponAmount(String couponId) {
        for (int i = 0; i < COUPONS.length(); i++) {
            JSONObject coupon = COUPONS.optJSONObject(i);
            if (coupon.optString("id").equals(couponId)) {
                return coupon.optInt("amount");
            }
        }
        return 0;
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
