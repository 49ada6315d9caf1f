/*
 * Runs one payment attempt for a PayRecord. pay stores the record, asks the sign endpoint to sign
 * the order with the common fields plus the subclass's buildRequestBody, and passes a good
 * answer's JSON to the subclass's startPay. A failed request or an order that isValidOrder rejects
 * never reaches startPay; it goes through handleResult, which reports stage 3 and attaches the
 * order id. The record field is the only state and pay sets it first, so prepare, reportPayStage
 * and handleResult are meant to run after pay has started.
 */
package cn.m4399.operate;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays a record through one channel's billing client. pay asks the server to sign the order for
 * the channel (with the selected coupon and the handler's request body), checks the signed order,
 * keeps its "order" as the status's query key and hands it to startPay. The callback gets codes
 * 0 paid, 1 cancelled, 2 processing and 3 failed.
 */
abstract class PayHandlerBase {
    /**
     * The only channel id with a handler here. of and supports both test it, so they must change
     * together.
     */
    static final String ALIPAY = "77";
    /**
     * Endpoint that signs an order for a channel; pay posts to it.
     */
    static final String SIGN_URL = "https://api.example/openapiv2/pay-sign.html";
    /** Stats event of a pay stage: 1 prepared, 2 client started, 3 result. */
    private static final int EVENT_PAY_STAGE = 140;

    /**
     * Set at the start of pay and read by reportPayStage and handleResult, which dereference it.
     */
    private PayRecord record;

    /**
     * The handler of the channel, null when this SDK has none.
     */
    static PayHandlerBase of(String channelId) {
        // A new handler on each call, since each handler keeps its own record.
        return ALIPAY.equals(channelId) ? new AliPayHandler() : null;
    }

    static boolean supports(String channelId) {
        return ALIPAY.equals(channelId);
    }

    /**
     * Asynchronous: pay returns at once and the callback runs once, either below with a failed
     * result or later from startPay.
     */
    void pay(final FragmentActivity activity, PayRecord record, final ResultCallback<PayResult> callback) {
        // Stored before the request so that handleResult, called in the callbacks below, can read
        // the order id.
        this.record = record;
        // coupon() is null when no coupon is chosen, no channel is selected or the channel
        // excludes coupons; the request then sends coupon_id as "".
        CouponInfo coupon = record.coupon();
        HttpClient2.getInstance().url(SIGN_URL)
                .param("state", SdkProvider.getInstance().user().state)
                .param("order_id", record.getOrderId())
                .param("channel", record.channelId())
                .param("coupon_id", coupon == null ? "" : coupon.id)
                .params(buildRequestBody())
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        // A failed sign request ends the attempt with code FAILED (3) and the
                        // request's own message as the details.
                        if (!result.success()) {
                            callback.onResult(handleResult(new AlResult<PayResult>(PayStatus.FAILED, false, result.message())));
                            return;
                        }
                        // This JSON is the signed order, checked by isValidOrder and then handed
                        // to startPay.
                        JSONObject order = result.data().json();
                        // A rejected order also ends with FAILED, with the e_data details string
                        // instead of a server message.
                        if (!isValidOrder(order)) {
                            callback.onResult(handleResult(new AlResult<PayResult>(PayStatus.FAILED, false,
                                    R.string.m4399_ope_pay_status_failed_details_e_data)));
                            return;
                        }
                        // The signed "order" becomes the status's query key before the client
                        // starts, so later status queries can find the order.
                        PayController.getInstance().getStatus().setQueryKey(order.optString("order"));
                        startPay(activity, order, callback);
                    }
                });
    }

    /**
     * Decides whether the signed order holds what startPay needs; false becomes a failed result.
     */
    protected abstract boolean isValidOrder(JSONObject order);

    /**
     * The channel's own parameters of the sign request.
     */
    protected abstract Map<String, String> buildRequestBody();

    /**
     * Runs the billing client on the signed order; the callback runs on the main thread.
     */
    protected abstract void startPay(FragmentActivity activity, JSONObject order, ResultCallback<PayResult> callback);

    /**
     * Reports stage 1; it reads record, so it belongs after pay has set it.
     */
    protected void prepare() {
        reportPayStage(1);
    }

    protected void reportPayStage(int stage) {
        try {
            // The data is a small JSON text, e.g. {"order_id":"…","channel":"77","stage":2} for
            // stage 2.
            StatsReporter.report(EVENT_PAY_STAGE, new JSONObject()
                    .put("order_id", record.getOrderId())
                    .put("channel", record.channelId())
                    .put("stage", stage)
                    .toString());
        } catch (JSONException e) {
            // A JSON failure only skips the event; the payment goes on.
            e.printStackTrace();
        }
    }

    /**
     * Reports the result stage and gives the result the record's order id.
     */
    protected AlResult<PayResult> handleResult(AlResult<PayResult> result) {
        // Every failure path of pay passes through here, so stage 3 is reported even when stages 1
        // and 2 never were.
        reportPayStage(3);
        return new AlResult<>(result, new PayResult(record.getOrderId()));
    }
}
