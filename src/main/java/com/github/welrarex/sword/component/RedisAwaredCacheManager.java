/*
 * CacheManager bean that keeps values in the process-local InternalDefaultCacheManager singleton
 * and consults RedisAwarer only for publishMessage, setNX and expire. Each of those three asks
 * RedisAwarer on every call whether Redis is available, so the choice of path is made per call
 * rather than fixed at startup. put, get, remove and exists always delegate to the local manager.
 * As a SmartInitializingSingleton, it triggers RedisAwarer once all singletons exist.
 */
package com.github.welrarex.sword.component;

import com.github.welrarex.sword.cache.CacheManager;
import com.github.welrarex.sword.cache.InternalDefaultCacheManager;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.util.JSONStringUtil;

import org.springframework.beans.factory.SmartInitializingSingleton;

/**
 * 感知 Redis 的缓存管理器：值存于本地缓存（InternalDefaultCacheManager）；
 * 有 RedisAbility 时 publishMessage、setNX、expire 经 Redis 进行，否则同本地缓存。过期时间单位为毫秒
 */
public class RedisAwaredCacheManager implements CacheManager<String, Object>, SmartInitializingSingleton {

	private final CacheManager<String, Object> localCacheManager = InternalDefaultCacheManager.getInstance();

	/**
	 * 容器中的 Bean 都建好后探测 Redis 能力，有能力即订阅消息通道（见 RedisAwarer）
	 */
	@Override
	public void afterSingletonsInstantiated() {
		// Only the side effects of getInstance matter here; the returned instance is discarded.
		RedisAwarer.getInstance();
	}

	@Override
	public boolean isLocalCacheEnabled() {
		return localCacheManager.isLocalCacheEnabled();
	}

	@Override
	public boolean put(String key, Object value) {
		return localCacheManager.put(key, value);
	}

	@Override
	public boolean put(String key, Object value, long expireTime) {
		return localCacheManager.put(key, value, expireTime);
	}

	@Override
	public Object get(String key) {
		return localCacheManager.get(key);
	}

	@Override
	public boolean publishMessage(String channel, Object message) {
		if (!RedisAwarer.getInstance().hasRedisAbility()) {
			return localCacheManager.publishMessage(channel, message);
		}
		// 三种 Redis 来源都以文本发送
		Object body = (null == message || message instanceof String) ? message : JSONStringUtil.toJSONString(message);
		// Strings and null pass through unchanged; any other object is converted to JSON text by
		// JSONStringUtil, so e.g. a Map is sent as text rather than as the object.
		return RedisAwarer.getInstance().presentRedisAbility().publishMessage(channel, body);
	}

	@Override
	public boolean setNX(String key, Object value, long expireTime) {
		if (!RedisAwarer.getInstance().hasRedisAbility()) {
			return localCacheManager.setNX(key, value, expireTime);
		}
		// On this path the value goes to Redis and not to the local store, so get on this manager
		// does not see it.
		return RedisAwarer.getInstance().presentRedisAbility().setNX(key, value, expireTime);
	}

	@Override
	public boolean remove(String key) {
		return localCacheManager.remove(key);
	}

	@Override
	public boolean remove(String[] keys) {
		return localCacheManager.remove(keys);
	}

	@Override
	public boolean expire(String key, long expireTime) {
		if (!RedisAwarer.getInstance().hasRedisAbility()) {
			return localCacheManager.expire(key, expireTime);
		}
		// The Redis result is not passed on; true is returned whatever it was. The local entry's
		// expiry is left untouched.
		RedisAwarer.getInstance().presentRedisAbility().expire(key, expireTime);
		return true;
	}

	@Override
	public boolean exists(String key) {
		return localCacheManager.exists(key);
	}

}
