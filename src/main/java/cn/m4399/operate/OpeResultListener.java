/*
 * Single-method callback that reports a step's result code and message.
 */
package cn.m4399.operate;

/**
 * Hears the end of a step with a result code and its message.
 */
public interface OpeResultListener {
    void onResult(int code, String message);
}
