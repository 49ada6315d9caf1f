/*
 * Carries only the order id, which handleResult takes from the record.
 */
package cn.m4399.operate;

/**
 * The order a pay handler's result is for.
 */
public class PayResult {
    public final String orderId;

    PayResult(String orderId) {
        this.orderId = orderId;
    }
}
