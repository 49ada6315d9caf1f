/*
 * Single-method completion hook with no result value.
 */
package cn.m4399.operate;

public interface Callback {
    void onComplete();
}
