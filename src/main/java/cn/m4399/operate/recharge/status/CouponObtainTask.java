/*
 * Sends the signed-in user's state, the coupon id and the current order's id to the obtain URL.
 * The answer is parsed as a FaceDetectResult and handed to the callback unchanged.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.PayController;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Obtains a coupon offered on a success page for the signed-in user. The answer's code is 200
 * when the coupon is the user's now; its message says what happened.
 */
class CouponObtainTask {
    static final String OBTAIN_URL = "https://api.example/openapiv2/pay-coupon-obtain.html";

    void obtain(String couponId, ResultCallback<FaceDetectResult> callback) {
        HttpClient2.getInstance().url(OBTAIN_URL)
                .param("state", SdkProvider.getInstance().user().state)
                .param("coupon_id", couponId)
                .param("order_id", PayController.getInstance().getOrder().getOrderId())
                .execute(FaceDetectResult.class, callback);
    }
}
