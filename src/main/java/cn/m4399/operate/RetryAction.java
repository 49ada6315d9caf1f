/*
 * retry takes no arguments, so an implementation keeps whatever it needs to run again.
 */
package cn.m4399.operate;

/**
 * Runs a failed operation again.
 */
public interface RetryAction {
    void retry();
}
