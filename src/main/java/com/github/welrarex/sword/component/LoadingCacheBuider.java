/*
 * Registers on the internal async event bus during PostConstruct. On an ApplicationStartupEvent it
 * schedules loadingCache to run every 30 s after a 3 s delay. The first run initializes each
 * LoadingCache bean whose refresh time is not yet positive. Later runs, if cache.refresh.enabled
 * allows (default true), also initialize new beans and reload those whose time to live has nearly
 * elapsed. A failed run is logged and does not stop the schedule.
 */
package com.github.welrarex.sword.component;

import com.github.welrarex.sword.App;
import com.github.welrarex.sword.cache.LoadingCache;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.model.ApplicationStartupEvent;
import com.github.welrarex.toolbox.spring.BeanFactory;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 各类{@link LoadingCache} bean初始化器, 同时具有定时刷新功能 <br />
 * 
 */
@Component
public class LoadingCacheBuider {
	
	static final Logger log = LoggerFactory.getLogger(LoadingCacheBuider.class);
	
	/**
	 * True until the first loadingCache run finishes; compareAndSet flips it exactly once.
	 */
	private AtomicBoolean initRun = new AtomicBoolean(true);
	@Resource
	private AsyncEventBus internalAsyncEventBus;
	
	@PostConstruct
	public void init() {
		internalAsyncEventBus.register(this);
	}
	
	@Subscribe
	@AllowConcurrentEvents
	public void handleAppStartupEvent(ApplicationStartupEvent event) {
		if (log.isInfoEnabled()) {
			log.info("LoadingCacheBuider handle ApplicationStartupEvent...");
		}
		
		ExecutorServiceInstance.get().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// A failed run is logged and does not stop the later runs.
				try {
					loadingCache();
				} catch (Exception e) {
					log.error("LoadingCacheBuider#loadingCache() error", e);
				}
				if (log.isDebugEnabled()) {
					log.debug("LoadingCacheBuider#loadingCache() scheduled execute...");
				}
			}
		}, 3000L, 30000L, TimeUnit.MILLISECONDS);
	}
	
	void loadingCache() {
		// The flag is read before the run, so the first run ignores the cache.refresh.enabled
		// switch.
		int cacheBeanCount = loadingCacheExecute(initRun.get());
		
    	if (initRun.compareAndSet(true, false)) {
    		if (log.isInfoEnabled()) {
    			log.info("LoadingCacheBuider initialize started, LoadingCacheBean count={}", cacheBeanCount);
    		}
    	}
	}
	
	@SuppressWarnings({ "rawtypes" })
	int loadingCacheExecute(boolean initRun) {
		final Map<String, LoadingCache> beansOfType = BeanFactory.getInstance().getBeansOfType(LoadingCache.class);
		// With refresh disabled, later runs neither initialize nor reload anything and only report
		// the bean count.
		if (!initRun) {
			boolean refreshEnabled = CompositeAppConfigProperties.getInstance().boolValue("cache.refresh.enabled", true);
			if (!refreshEnabled) {
				return null == beansOfType ? 0 : beansOfType.size();
			}
		}
		if (ToolBox.Maps.isEmpty(beansOfType)) {
			return 0;
		}
		for (Entry<String, LoadingCache> cacheEntry : beansOfType.entrySet()) {
			final LoadingCache cache = cacheEntry.getValue();
			// A non-positive refresh time marks a cache that was never initialized. Its refresh
			// time is set to now after init, with a short App.sleep pause before the next bean.
			if (!ToolBox.Numbers.isPositiveNumber(cache.getRefreshTime())) {
				cache.init();
				cache.setRefreshTime(System.currentTimeMillis());
				App.sleep(3, 60);
				if (log.isInfoEnabled()) {
					log.info("Executing LoadingCache: [{}]", cache.getClass().getName());
				}
			}
			// Reloads half a second before expiry. For example, with a TTL of 60000 and a refresh
			// at T, a reload happens once now - T >= 59500. A TTL of 0 or less never reloads, and
			// a TTL of 500 or less reloads right after init.
			if (cache.getTimeToLiveMillis() > 0 && (System.currentTimeMillis() - cache.getRefreshTime() >= cache.getTimeToLiveMillis() - 500)) {
				cache.reload();
				if (log.isInfoEnabled()) {
					log.info("Refresh LoadingCache: [{}]", cache.getClass().getName());
				}
			} 
		}
		// The count covers every LoadingCache bean, not only the ones initialized or reloaded in
		// this run.
		return beansOfType.size();
	}

}
