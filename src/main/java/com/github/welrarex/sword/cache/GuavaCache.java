/*
 * Adapts a Guava loading cache to LocalMemoryCache, bounded by entry count. Subclasses supply
 * loadData, which Guava calls on a miss in getCache or when refresh runs.
 */
package com.github.welrarex.sword.cache;

import com.github.welrarex.Constants;
import com.github.welrarex.toolbox.thread.memlimit.MemoryLimitCalculator;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 *     Guava本地缓存
 * </p>
 *
 * @param <K>
 * @param <V>
 */
public abstract class GuavaCache<K, V> implements LocalMemoryCache<K, V> {

    private com.google.common.cache.LoadingCache<K, V> cache;

    protected int maxFreeMemory = Constants.MemCapacity.intBytesOfKB(512);

    /**
     * 内部加载缓存数据
     * @param k
     * @return
     */
    protected abstract V loadData(K k);

    public GuavaCache() {
        // Holds at most 10000 entries, with no time-based refresh.
        cache = CacheBuilder.newBuilder().maximumSize(10000).build(new CacheLoader<K, V>() {
            @Override
            public V load(K k) throws Exception {
                return loadData(k);
            }
        });
    }
    
    public GuavaCache(long maxSize, long duration, TimeUnit timeUnit) {
        // Once duration has passed since an entry was written, the next read of it reloads it
        // through loadData.
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).refreshAfterWrite(duration, timeUnit).build(new CacheLoader<K, V>() {
            @Override
            public V load(K k) throws Exception {
                return loadData(k);
            }
        });
    }

    @Override
    public boolean hasRemainedMemory() {
        // True only while MemoryLimitCalculator.maxAvailable() exceeds maxFreeMemory; subclasses
        // may change this protected threshold.
        return MemoryLimitCalculator.maxAvailable() > maxFreeMemory;
    }

    @Override
    public V getCache(K key) {
        // On a miss this runs loadData; a checked exception thrown there surfaces as
        // UncheckedExecutionException.
        return cache.getUnchecked(key);
    }

    @Override
    public void refresh(K key) {
        cache.refresh(key);
    }

    @Override
    public void put(K k, V v) {
        cache.put(k, v);
    }

    @Override
    public void remove(K k) {
        cache.invalidate(k);
    }
}
