/*
 * execute starts the step and reports through the OpeResultListener instead of returning a value.
 */
package cn.m4399.operate;

/**
 * One asynchronous step that reports its end to the listener.
 */
public interface ResultTask {
    void execute(OpeResultListener callback);
}
