/*
 * Map helpers: ordered maps built from alternating key/value arguments, a null-to-empty guard,
 * Properties conversion, and a put into a two-level map that creates the inner map on demand.
 */
package com.github.welrarex.sword.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map 工具
 */
public class Maps {

    protected Maps() {
    }

    /** 由 k1, v1, k2, v2 ... 构造保持顺序的 Map */
    public static Map<String, Object> createMap(Object... keyAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Reads two items per step, so a trailing key without a value is dropped: createMap("a",
        // 1, "b") gives {a=1}; keys become text, so a null key turns into "null".
        for (int i = 0; null != keyAndValues && i + 1 < keyAndValues.length; i += 2) {
            map.put(String.valueOf(keyAndValues[i]), keyAndValues[i + 1]);
        }
        return map;
    }

    /** 由 k1, v1, k2, v2 ... 构造保持顺序的 Map，值转为文本（null 仍为 null） */
    public static Map<String, String> createStringMap(Object... keyAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; null != keyAndValues && i + 1 < keyAndValues.length; i += 2) {
            Object v = keyAndValues[i + 1];
            map.put(String.valueOf(keyAndValues[i]), null == v ? null : String.valueOf(v));
        }
        return map;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return null == map || map.isEmpty();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    /**
     * 二级 Map 赋值：map[key1][key2] = value，缺少的二级 Map 自动创建（concurrent 为 true 时为 ConcurrentHashMap）
     */
    public static <K1, K2, V> void put(Map<K1, Map<K2, V>> map, boolean concurrent, K1 key1, K2 key2, V value) {
        Map<K2, V> sub = map.get(key1);
        if (null == sub) {
            // The inner map is created only on the first put for key1, and concurrent picks its
            // type; the outer map is used exactly as passed in.
            sub = concurrent ? new ConcurrentHashMap<K2, V>() : new HashMap<K2, V>();
            map.put(key1, sub);
        }
        sub.put(key2, value);
    }

    public static <K, V> Map<K, V> returnEmptyIfNull(Map<K, V> map) {
        // The empty map returned for null is immutable, so callers must not put into the result.
        return null == map ? Collections.<K, V>emptyMap() : map;
    }

    public static Map<String, String> toMap(Properties props) {
        Map<String, String> map = new HashMap<String, String>();
        if (null != props) {
            // stringPropertyNames also covers defaults and skips entries whose key or value is not
            // a String.
            for (String name : props.stringPropertyNames()) {
                map.put(name, props.getProperty(name));
            }
        }
        return map;
    }

}
