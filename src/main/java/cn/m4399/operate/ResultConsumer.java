/*
 * Paired with ResultHandler.handle, which receives the consumer as its second argument.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Takes a result that a ResultHandler let through.
 */
public interface ResultConsumer<T> {
    void consume(AlResult<T> result);
}
