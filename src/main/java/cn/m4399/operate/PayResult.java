package cn.m4399.operate;

/**
 * The order and channel a pay handler's result is for.
 */
public class PayResult {
    public final String orderId;
    public final String channelId;

    PayResult(String orderId, String channelId) {
        this.orderId = orderId;
        this.channelId = channelId;
    }
}
