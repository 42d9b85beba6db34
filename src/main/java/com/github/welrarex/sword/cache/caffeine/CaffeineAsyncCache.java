/*
 * Wraps a Caffeine AsyncLoadingCache and serves it through LocalMemoryCache with blocking reads.
 * The subclass's loadData fills each miss. Both constructors build the cache before calling
 * monitorCacheStats, because its scheduled task reads stats() from that cache. Writes, refreshes,
 * removals and stats use the synchronous view, so they act on the same entries the asynchronous
 * reads see.
 */
package com.github.welrarex.sword.cache.caffeine;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.cache.LocalMemoryCache;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.github.welrarex.toolbox.thread.memlimit.MemoryLimitCalculator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous loading cache backed by Caffeine.
 */
public abstract class CaffeineAsyncCache<K, V> implements LocalMemoryCache<K, V> {
	
	private static final Logger log = LoggerFactory.getLogger(CaffeineCache.class);
	
	private AsyncLoadingCache<K, V> mCache;
	
	protected AtomicBoolean monitorInited = new AtomicBoolean(false);
	
	/**
	 * Threshold for hasRemainedMemory. A subclass may overwrite it after this constructor
	 * finishes.
	 */
	protected int maxFreeMemory = Constants.MemCapacity.intBytesOfKB(512);
	
	public CaffeineAsyncCache() {
		this.mCache = Caffeine.newBuilder()
				.maximumSize(10_000L)
				.recordStats()
				.buildAsync(new CacheLoader<K, V>() {
					@Nullable
					@Override
					public V load(@NonNull K k) throws Exception {
						return loadData(k);
					}
				});
		monitorCacheStats();
	}
	
	/**
	 * refreshAfterWrite reloads an entry through loadData once it is older than duration in
	 * timeUnit and is read again. The maxSize cap still applies.
	 */
	public CaffeineAsyncCache(long maxSize, long duration, TimeUnit timeUnit) {
		this.mCache = Caffeine.newBuilder()
				.maximumSize(maxSize)
				.recordStats()
				.refreshAfterWrite(duration, timeUnit)
				.buildAsync(new CacheLoader<K, V>() {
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
		// compareAndSet schedules the task at most once per instance, even if a subclass calls
		// this again. The first run is after 60 seconds, then every 20 seconds. The config flag is
		// read on every run, so it can be switched at runtime.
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
	
	@Override
	public boolean hasRemainedMemory() {
		// True only while maxAvailable() reports strictly more than maxFreeMemory; an equal value
		// counts as no room.
		return MemoryLimitCalculator.maxAvailable() > maxFreeMemory;
	}

	@Override
	public V getCache(K key) {
		try {
			// Blocks the caller until the load finishes. Any failure, including an exception from
			// loadData or an interrupt, is logged with the key and returned as null, just like a
			// null loaded value.
			CompletableFuture<V> future = mCache.get(key);
			return future.get();
		} catch (Exception e) {
			String msg = Strings.format("CaffeineAsyncCache#getCache(key) error, key={}", key);
			log.error(msg, e);
		}
		return null;
	}
	
	@Override
	public void refresh(K key) {
		// Reloads the key through loadData in the background; the old value stays readable until
		// the new one arrives.
		this.mCache.synchronous().refresh(key);
	}

	@Override
	public void put(K key, V value) {
		this.mCache.synchronous().put(key, value);
	}

	@Override
	public void remove(K key) {
		this.mCache.synchronous().invalidate(key);
	}
	
	public CacheStats stats() {
		return this.mCache.synchronous().stats();
	}

}
