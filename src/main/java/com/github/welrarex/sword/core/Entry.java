/*
 * Immutable, Serializable key/value pair; create lets the compiler infer both type arguments, and
 * toString renders key=value with a null part shown as "null".
 */
package com.github.welrarex.sword.core;

import java.io.Serializable;

/**
 * 键值对
 */
public class Entry<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Entry<K, V> create(K key, V value) {
        return new Entry<K, V>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

}
