/*
 * Wraps a synchronous Caffeine LoadingCache whose misses are filled by the subclass's loadData,
 * and exposes it through LocalMemoryCache. Each constructor builds the cache with stats recording
 * and then calls monitorCacheStats. That method's scheduled task logs the hit rate from stats(),
 * so the cache must exist before the call. The cache field is protected so subclasses can reach it
 * directly. presentAll gives a live map of what is loaded now.
 */
package com.github.welrarex.sword.cache.caffeine;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.cache.LocalMemoryCache;
import com.github.welrarex.sword.core.Maps;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.github.welrarex.toolbox.thread.memlimit.MemoryLimitCalculator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loading cache backed by Caffeine.
 */
public abstract class CaffeineCache<K, V> implements LocalMemoryCache<K, V> {
	
	private static final Logger log = LoggerFactory.getLogger(CaffeineCache.class);
	
	/**
	 * Protected so subclasses can hand out the LoadingCache itself. It is assigned in the
	 * constructor before the stats task is scheduled.
	 */
	protected LoadingCache<K, V> mCache;
	
	protected AtomicBoolean monitorInited = new AtomicBoolean(false);
	
	/**
	 * A long, so a subclass can assign a byte count read from configuration without narrowing.
	 */
	protected long maxFreeMemory = Constants.MemCapacity.intBytesOfKB(512);
	
	public CaffeineCache() {
		this.mCache = Caffeine.newBuilder()
				.maximumSize(10_000L)
				.recordStats()
				.build(new CacheLoader<K, V>() {
					@Nullable
					@Override
					public V load(@NonNull K k) throws Exception {
						return loadData(k);
					}
				});
		monitorCacheStats();
	}
	
	public CaffeineCache(long maxSize, long duration, TimeUnit timeUnit) {
		this.mCache = Caffeine.newBuilder()
				.maximumSize(maxSize)
				.recordStats()
				.refreshAfterWrite(duration, timeUnit)
				.build(new CacheLoader<K, V>() {
					@Nullable
					@Override
					public V load(@NonNull K k) throws Exception {
						return loadData(k);
					}
				});
		monitorCacheStats();
	}
	
	public abstract V loadData(K key);
	
	boolean isStatslogEnabled() {
		return CompositeAppConfigProperties.getInstance().boolValue("cache.statslog.enabled");
	}

	protected void monitorCacheStats() {
		// One logging task per instance: first after 60 seconds, then every 20. It logs only when
		// INFO is enabled and cache.statslog.enabled is true at that moment.
		if (monitorInited.compareAndSet(false, true)) {
			ExecutorServiceInstance.get().scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if (log.isInfoEnabled() && isStatslogEnabled()) {
						CacheStats stats = stats();
						String hitRate = Numbers.formatPercent(stats.hitRate(), 2, 2);
						log.info("CacheStatsInfo: hitRate={}, stats={}", hitRate, stats.toString());
					}
				}
			}, 60L,20L, TimeUnit.SECONDS);
		}
	}
	
	public Map<K, V> presentAll() {
		// mCache.asMap() is a live view. Changes made through it change the cache, and reads on it
		// never call loadData. The empty ConcurrentHashMap covers a cache that was never assigned.
		return Maps.returnEmptyIfNull(null == mCache ? new ConcurrentHashMap<K, V>() : mCache.asMap());
	}
	
	@Override
	public boolean hasRemainedMemory() {
		return MemoryLimitCalculator.maxAvailable() > maxFreeMemory;
	}

	@Override
	public V getCache(K key) {
		// A miss calls loadData. A null result is returned as null and nothing is stored;
		// exceptions from loadData are not caught here.
		return mCache.get(key);
	}
	
	@Override
	public void refresh(K key) {
		// Loads a new value through loadData in the background; the current value stays visible
		// until that finishes.
		this.mCache.refresh(key);
	}

	@Override
	public void put(K key, V value) {
		this.mCache.put(key, value);
	}

	@Override
	public void remove(K key) {
		this.mCache.invalidate(key);
	}
	
	public CacheStats stats() {
		return this.mCache.stats();
	}

}
