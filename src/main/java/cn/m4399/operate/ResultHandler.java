/*
 * handle gets both the result and the consumer, so the handler alone decides whether consume is
 * called.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Looks at a result first and either deals with it itself or passes it on to the consumer.
 */
public interface ResultHandler<T> {
    void handle(AlResult<T> result, ResultConsumer<T> consumer);
}
