/*
 * Once a day at 06:00 (cron "0 0 6 * * ?"), removes every key that CacheRefreshKeys currently
 * lists from the injected cache manager.
 */
package com.github.welrarex.sword.component;

import com.github.welrarex.sword.cache.CacheManager;
import com.github.welrarex.sword.cache.CacheRefreshKeys;
import com.github.welrarex.sword.core.BizObjects;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Refresh General Cache <br />
 */
public class GeneralScheduledTask {

	static Logger log = LoggerFactory.getLogger(GeneralScheduledTask.class);
	CacheManager<String, Object> cacheManager;
	
	public GeneralScheduledTask(CacheManager<String, Object> cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	@Scheduled(cron = "0 0 6 * * ?")
	public void refreshGeneralCacheEveryday() {
		// Without a cache manager the run only logs a warning and removes nothing.
		if (null == cacheManager) {
			log.warn("CacheManager Component of Welrarex is null");
			return;
		}
		Set<String> removeKeys = CacheRefreshKeys.getInstance().keys();
		// Keys are removed one at a time; the log line is written only when there is at least one
		// key.
		if (BizObjects.length(removeKeys) > 0) {
			log.warn("Cache keys to remove => " + removeKeys);
			for (String key : removeKeys) {
				cacheManager.remove(key);
			}
		}
	}	
	
}
