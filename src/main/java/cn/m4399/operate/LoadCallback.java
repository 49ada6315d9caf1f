/*
 * Callback contract for an asynchronous load, giving its status code, message and result.
 */
package cn.m4399.operate;

/**
 * The answer of a load: a status code, a message and the loaded value (null when it failed).
 */
public interface LoadCallback<T> {
    void onFinished(int statusCode, String msg, T r);
}
