/*
 * Receives the outcome of an asynchronous request as one AlResult.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

public interface ResultCallback<T> {
    void onResult(AlResult<T> result);
}
