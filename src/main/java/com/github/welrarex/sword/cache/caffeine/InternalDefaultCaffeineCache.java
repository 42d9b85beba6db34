/*
 * A single, eagerly created String-to-Object cache sized and refreshed from configuration. It
 * refuses writes when memory is low and can register per-key deadlines with
 * MemExpiredCacheMonitor.
 */
package com.github.welrarex.sword.cache.caffeine;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.cache.MemExpiredCacheMonitor;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalDefaultCaffeineCache extends CaffeineCache<String, Object> {
	
	private static final Logger log = LoggerFactory.getLogger(InternalDefaultCaffeineCache.class);
	
	private static InternalDefaultCaffeineCache INSTANCE = new InternalDefaultCaffeineCache();
	
	private InternalDefaultCaffeineCache() {
		// Defaults are 1000 entries and a refresh age of 1000 * 60 * 30 = 1,800,000 ms, that is 30
		// minutes.
		super(
				CompositeAppConfigProperties.getInstance().longValue("cache.caffeine.maximumSize", 1000L), 
				CompositeAppConfigProperties.getInstance()
					.longValue("cache.caffeine.expiredMills", 1000 * 60 * 30), TimeUnit.MILLISECONDS
			);
		// Runs after super(...), so it replaces the inherited threshold. The default comes from
		// longBytesOfMB(16).
		this.maxFreeMemory = CompositeAppConfigProperties.getInstance()
				.bytesAmount("cache.local.maxFreeMemory", Constants.MemCapacity.longBytesOfMB(16));
	}
	
	public static InternalDefaultCaffeineCache getInstance() {
		return INSTANCE;
	}
	
	public LoadingCache<String, Object> getLoadingCache() {
		return this.mCache;
	}
	
	@Override
	public Object loadData(String key) {
		return null;
	}
	
	@Override
	public void put(String key, Object value) {
		// When memory is short, the value is dropped with a warning instead of being cached.
		if (super.hasRemainedMemory()) {
			super.put(key, value);
		} else {
			log.warn("LocalMemoryCache(InternalDefaultCaffeineCache) can't accept more by memory limited.");
		}
	}
	
	public void put(String key, Object value, long expireMills) {
		// The finally block registers the deadline even when the put was skipped for memory or
		// threw. Only positive expireMills register: 5000 gives now + 5000 ms, while 0 leaves the
		// entry to the cache's own limits.
		try {
			this.put(key, value);
		} finally {
			if (expireMills > 0L) {
				MemExpiredCacheMonitor.getInstance().addMonitorKey(key, System.currentTimeMillis() + expireMills);
			}
		}
	}

}
