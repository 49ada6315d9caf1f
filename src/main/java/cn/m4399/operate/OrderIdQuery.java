/*
 * A QueryRequest that names its order by the order_id parameter, which it adds to the request in
 * the identify override.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpClient2;

/**
 * Queries an order by its order id.
 */
public class OrderIdQuery extends QueryRequest {
    private final String orderId;

    public OrderIdQuery(String orderId, ResultCallback<Void> handler) {
        super(handler);
        this.orderId = orderId;
    }

    @Override
    HttpClient2.Request identify(HttpClient2.Request request) {
        return request.param("order_id", orderId);
    }
}
