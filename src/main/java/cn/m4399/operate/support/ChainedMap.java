/*
 * Adds fluent puts to an insertion-ordered map; chaining a key a second time replaces its value
 * but keeps the key's first position.
 */
package cn.m4399.operate.support;

import java.util.LinkedHashMap;

/**
 * A map whose puts chain: new ChainedMap&lt;String, String&gt;().chain("a", "1").chain("b", "2").
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }
}
