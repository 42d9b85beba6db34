/*
 * Evicts entries from one registered local cache when their deadlines pass. Callers register a key
 * with an absolute expiry time in milliseconds. A task on a named executor starts 10 ms after the
 * singleton is built and scans the deadlines every 100 ms, removing each due key from both the map
 * and the cache. The cache must be set through setLocalMemoryCache before addMonitorKey is called.
 */
package com.github.welrarex.sword.cache;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.util.DateUtil;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     过期的本地缓存元素监控：主动超时设置
 * </p>
 *
 *
 */
public class MemExpiredCacheMonitor {

    private static Logger log = LoggerFactory.getLogger(MemExpiredCacheMonitor.class);

    private static final String MEM_EXPIRED_CACHE_EXECUTOR = "mem-expired-cache-executor";

    private LocalMemoryCache<String, Object> localMemoryCache;

    static class InstanceHolder {
        /**
         * Holder idiom: the monitor and its scheduled task are created on the first call to
         * getInstance.
         */
        private static MemExpiredCacheMonitor INSTANCE = new MemExpiredCacheMonitor();
    }

    /**
     * Maps each key to its expiry time in epoch milliseconds; adding a key again replaces its
     * deadline.
     */
    private final ConcurrentMap<String, Long> monitorKeys = new ConcurrentHashMap<>();

    private MemExpiredCacheMonitor() {

        ExecutorServiceInstance.get(MEM_EXPIRED_CACHE_EXECUTOR).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (null == localMemoryCache || monitorKeys.isEmpty()) {
                    return;
                }
                // Iteration over a ConcurrentHashMap tolerates removals made inside the loop. The key
                // is removed only while it still has the expired time, so a key re-added meanwhile
                // keeps its value and its new time.
                for (Map.Entry<String, Long> elem : monitorKeys.entrySet()) {
                    // A key due at time 1000 is evicted on the first scan at or after 1000, so
                    // eviction can lag by up to about one 100 ms period.
                    if (null != elem && null != elem.getValue() && elem.getValue() <= System.currentTimeMillis()
                            && monitorKeys.remove(elem.getKey(), elem.getValue())) {
                        localMemoryCache.remove(elem.getKey());
                        log.warn("LocalMemoryCache had expired, cacheKey={}, expireTime=({} => {})", elem.getKey(), elem.getValue(),
                                DateUtil.getTimestampFormat(new Date(elem.getValue())));
                    }
                }
            }
        }, 10, 100, TimeUnit.MILLISECONDS);

    }

    public void setLocalMemoryCache(LocalMemoryCache<String, Object> localMemoryCache) {
        this.localMemoryCache = localMemoryCache;
    }

    public static MemExpiredCacheMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addMonitorKey(String key, Long expireTimestamp) {
        ensureReady();
        monitorKeys.put(key, expireTimestamp);
    }

    void ensureReady() {
        BizObjects.requireNotNull(localMemoryCache, "LocalMemoryCache is not inited in MemExpiredCacheMonitor.");
    }


}
