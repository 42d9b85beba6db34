/*
 * Exposes the InternalDefaultCaffeineCache singleton through CacheManager, turning cache
 * exceptions into false or null results. Building the singleton also registers that cache with
 * MemExpiredCacheMonitor so the monitor can evict keys from it. Publishing, setNX and expire do no
 * work here and return fixed results.
 */
package com.github.welrarex.sword.cache;

import com.github.welrarex.sword.cache.caffeine.InternalDefaultCaffeineCache;

/**
 * <p>
 *     默认的内部缓存管理器，基于InternalDefaultCaffeineCache的本地缓存
 * </p>
 *
 */
public class InternalDefaultCacheManager implements CacheManager<String, Object> {

    private static InternalDefaultCacheManager INSTANCE = new InternalDefaultCacheManager();

    /**
     * This registration has to happen before MemExpiredCacheMonitor.addMonitorKey is used, because
     * that method checks that a cache is set.
     */
    private InternalDefaultCacheManager() {
        LocalMemoryCache<String, Object> internalDefaultMemCache = InternalDefaultCaffeineCache.getInstance();
        MemExpiredCacheMonitor.getInstance().setLocalMemoryCache(internalDefaultMemCache);
    }

    public static InternalDefaultCacheManager getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isLocalCacheEnabled() {
        return true;
    }

    @Override
    public boolean put(String key, Object value) {

        try {
            InternalDefaultCaffeineCache.getInstance().put(key, value);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean put(String key, Object value, long expireTime) {
        boolean putFlag = false;
        try {
            InternalDefaultCaffeineCache.getInstance().put(key, value, expireTime);
            putFlag = true;
        } catch (Exception e) {
            putFlag = false;
        }
        return putFlag;
    }

    @Override
    public Object get(String key) {
        try {
            return InternalDefaultCaffeineCache.getInstance().getCache(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean publishMessage(String channel, Object message) {
        return false;
    }

    @Override
    public boolean setNX(String key, Object value, long expireTime) {
        // Reports success without writing the value or checking whether the key exists.
        return true;
    }

    @Override
    public boolean remove(String key) {
        try {
            InternalDefaultCaffeineCache.getInstance().remove(key);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean remove(String[] keys) {
        if (null != keys) {
            for (String key : keys) {
                // The failure of a single removal is ignored; the batch returns true, and a null
                // array does nothing.
                remove(key);
            }
        }
        return true;
    }

    @Override
    public boolean expire(String key, long expiredMills) {
        return false;
    }

    @Override
    public boolean exists(String key) {
        // A key counts as present only when the cache returns a non-null value; unlike in get,
        // exceptions here are not caught.
        return null != InternalDefaultCaffeineCache.getInstance().getCache(key);
    }
}
