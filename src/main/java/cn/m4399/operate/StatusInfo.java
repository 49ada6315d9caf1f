/*
 * query asks about the current order with the user's state and its order id and parses the answer
 * into Result. On success it copies details and tips into this object and hands the coupons to
 * PayController's coupon state before calling back. The getters therefore show the last successful
 * answer until clear empties them.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import org.json.JSONObject;

/**
 * What the server says about the current order for its status page: details, tips and, for a
 * paid order, the success coupons (kept in the session's coupon state). Empty until a query
 * answers.
 */
public class StatusInfo {
    private String details = "";
    private String tips = "";

    public String getDetails() {
        return details;
    }

    public String getTips() {
        return tips;
    }

    /**
     * Queries the order's status. A success answers code 0 with the result; a failure keeps what
     * the last query gave.
     */
    public void query(final ResultCallback<Result> callback) {
        final PayController controller = PayController.getInstance();
        HttpClient2.getInstance().url(PayController.QUERY_URL)
                .param("state", SdkProvider.getInstance().user().state)
                .param("order_id", controller.getOrder().getOrderId())
                .execute(Result.class, new ResultCallback<Result>() {
                    @Override
                    public void onResult(AlResult<Result> result) {
                        if (!result.success()) {
                            // A failure goes back unchanged, and details and tips keep their
                            // earlier values.
                            callback.onResult(result);
                            return;
                        }
                        Result info = result.data();
                        details = info.details;
                        tips = info.tips;
                        // Coupon state is updated before the callback runs, so the callback
                        // already sees it; coupons is null when the answer has none.
                        controller.getCouponState().update(info.coupons);
                        // Success is always answered with code 0, success true, the request's
                        // message and the parsed Result.
                        callback.onResult(new AlResult<>(0, true, result.message(), info));
                    }
                });
    }

    void clear() {
        details = "";
        tips = "";
    }

    /**
     * One answer of the status query: "details", "tips" and "coupons" (null for none).
     */
    public static class Result implements JsonResponseHandler {
        String details;
        String tips;
        JSONObject coupons;

        @Override
        public boolean isSuccess(int stateCode, JSONObject json) {
            return new JsonChecker().expect(200, "code").requireKey("result").check(json);
        }

        @Override
        public void parse(JSONObject data) {
            // optString gives "" for missing details or tips, and optJSONObject gives null for
            // missing or non-object coupons.
            details = data.optString("details");
            tips = data.optString("tips");
            coupons = data.optJSONObject("coupons");
        }
    }
}
