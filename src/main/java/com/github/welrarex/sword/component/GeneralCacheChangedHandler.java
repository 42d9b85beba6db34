/*
 * Applies cache changes that other nodes broadcast on the GENERAL_CACHE_CHANGED channel as JSON
 * GeneralCacheChangedModel messages. A message is dropped when it came from this server's own
 * name, or when it targets a different Redis DB than the current RedisAbility uses. Change type 2
 * removes one or more keys through the InternalDefaultCacheManager singleton. Any other change
 * type rebuilds the object from JSON using the listed return types and puts it into the injected
 * cacheManager with the message's expire-after-write.
 */
package com.github.welrarex.sword.component;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.cache.CacheManager;
import com.github.welrarex.sword.cache.InternalDefaultCacheManager;
import com.github.welrarex.sword.cache.redis.RedisAbility;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.util.WebUtil;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisMessageHandler;
import com.github.welrarex.toolbox.model.GeneralCacheChangedModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralCacheChangedHandler implements RedisMessageHandler {
	
	private static final Logger log = LoggerFactory.getLogger(GeneralCacheChangedHandler.class);
	/**
	 * Only the put path reads this field; key removal goes through InternalDefaultCacheManager
	 * instead.
	 */
	private CacheManager<String, Object> cacheManager;
	
	public GeneralCacheChangedHandler() {
	}
	
	public GeneralCacheChangedHandler(CacheManager<String, Object> cacheManager) {
		this.cacheManager = cacheManager;
		if (log.isInfoEnabled()) {
			log.info("GeneralCacheChangedHandler instance startup with cacheManager: {}", cacheManager.toString());
		}
	}
	
	@Override
	public void processMessage(String channel, String messageBody) {
		// Messages on any other subscribed topic are ignored here.
		if (!ToolBox.Strings.equals("GENERAL_CACHE_CHANGED", channel)) {
			return;
		}
		GeneralCacheChangedModel model = JSON.parseObject(messageBody, GeneralCacheChangedModel.class);
		if (null == model) {
			log.warn("GeneralCacheChangedHandler parse GeneralCacheChangedModel is null");
			return;
		}
		String thisMachineNode = WebUtil.getServerName();
		// A node that publishes a change receives its own message too; equal machine names make it
		// skip that echo.
		if (ToolBox.Strings.equals(thisMachineNode, model.getMachineNode())) {
			log.warn("Won't process GeneralCacheChanged for sameNode: original machineNode={}, current machineNode={}, changeType={}, cacheKey={}", 
					model.getMachineNode(), 
					thisMachineNode, 
					Constants.GeneralCacheChangedType.desc(model.getChangeType()), 
					model.getCacheKey());
			return;
		}

		if (RedisAwarer.getInstance().hasRedisAbility()) {
			RedisAbility ability = RedisAwarer.getInstance().presentRedisAbility();
			// An originalDB of -1 disables the check. For example, originalDB 3 with useDB 0 is
			// dropped, while -1 is processed. Without a Redis ability the DB check is skipped
			// entirely.
			if (model.getOriginalDB() != -1 && !ToolBox.Objects.equals(ability.getUseDB(), model.getOriginalDB())) {
				log.warn("Won't process GeneralCacheChanged for differentDB: originalDB={}, current redisAbilityDB={}, changeType={}, cacheKey={}", 
						model.getOriginalDB(), 
						ability.getUseDB(), 
						Constants.GeneralCacheChangedType.desc(model.getChangeType()), 
						model.getCacheKey());
				return;
			}
		}
		
		if (log.isInfoEnabled()) {
			log.info("Redis message processing: channel={}, messageBody={}", channel, messageBody);
		}

		// cache key removing (one key, or several joined by "#@#")
		if (ToolBox.Objects.equals(2, model.getChangeType()) && ToolBox.Strings.isNotBlank(model.getCacheKey())) {
			// A key without the separator stays a single element; "a #@# b" splits and trims to
			// ["a", "b"]. The method returns right after removing, so nothing is put.
			String[] keys = {model.getCacheKey()};
			if (model.getCacheKey().contains("#@#")) {
				keys = ToolBox.Strings.splitAndTrim(model.getCacheKey(), "#@#");
			}
			removeCacheData(keys);
			return;
		}
		
		Object cacheObj = null;
    	try {
    		// Every type name must pass Environments.support, and a single unsupported name aborts
    		// the whole message. The resolved types are all passed together to parseObject.
    		List<Type> types = Lists.newArrayList();
    		for (String type : model.getObjectReturnTypes()) {
    			if (!ToolBox.Environments.support(type)) {
    	    		log.warn("Won't process GeneralCacheChanged for [{}] is not supported, original machineNode={}, current machineNode={}, changeType={}, cacheKey={}", 
    	    				type, model.getMachineNode(), thisMachineNode, Constants.GeneralCacheChangedType.desc(model.getChangeType()), model.getCacheKey());
    	    		return;
    			}
				types.add(ToolBox.Objects.forName(type));
    		}
    		cacheObj = ToolBox.Objects.parseObject(model.getObjectJson(), types.toArray(new Type[0]));
		} catch (Exception e) {
			log.error("Error parseObject from JSONString={}, className={}", model.getObjectJson(), model.getClazzName());
		}
    	if ( (null != cacheObj) && ToolBox.Strings.isNotBlank(model.getCacheKey())) {
    		cacheManager.put(model.getCacheKey(), cacheObj, model.getExpireAfterWrite());
    	}
	}

	/**
	 * Any Throwable from removal is logged with its message and swallowed, so message processing
	 * never fails on it.
	 */
	void removeCacheData(String ... keys) {
		try {
			InternalDefaultCacheManager.getInstance().remove(keys);
		} catch (Throwable e) {
			log.error("GeneralCacheChangedHandler#removeCacheData Exception: {}", e.getMessage());
		}
	}

}
