/*
 * Holds a process-wide, thread-safe set of cache key strings in one eagerly created singleton; put
 * adds a key once, and keys returns a view backed by the map.
 */
package com.github.welrarex.sword.cache;

import com.google.common.collect.Maps;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>
 *     缓存刷新的key
 * </p>
 *
 */
public class CacheRefreshKeys {

    private static CacheRefreshKeys instance = new CacheRefreshKeys();

    private ConcurrentMap<String, String> keysMap = Maps.newConcurrentMap();

    private CacheRefreshKeys() {
    }

    public static CacheRefreshKeys getInstance() {
        return instance;
    }

    public void put(String key) {
        keysMap.putIfAbsent(key, key);
    }

    public Set<String> keys() {
        return keysMap.keySet();
    }
}
