/*
 * A single-method interface, so an anonymous class or lambda can implement it.
 */
package cn.m4399.operate;

/**
 * A yes/no test on one item.
 */
public interface Predicate<T> {
    boolean test(T item);
}
