/*
 * Offers one API for publish/subscribe, string get/set, delete, expiry, set-if-absent and key
 * scans over whichever Redis client componentBean holds. componentKey chooses a RedisStore, a
 * SpringDataRedisCache or a StringRedisTemplate. Every operation switches on componentKey and
 * casts componentBean, so the two must be set together and must match. A null componentKey makes
 * each switch throw NullPointerException. Most branches catch client errors and return null, false
 * or nothing. subscribeMessage wraps its errors in BizException, and scan lets the store errors
 * propagate. subscribeMessage also records the database number in useDB.
 */
package com.github.welrarex.sword.cache.redis;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.component.RedisMessageReceivedListener;
import com.github.welrarex.sword.component.SpringContextUtil;
import com.github.welrarex.sword.component.SpringDataRedisCache;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.SpringIoCompatible;
import com.github.welrarex.toolbox.cache.redis.RedisMessageHandler;
import com.github.welrarex.toolbox.cache.redis.RedisScanCallback;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.spring.BeanFactory;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.JedisPubSub;

public class RedisAbility {
	
	private static final Logger log = LoggerFactory.getLogger(RedisAbility.class);
	
	/**
	 * The accepted componentKey values. Any other value matches no case, so each operation does
	 * nothing or returns null or false.
	 */
	public static final String REDIS_STORE = "redisStore";
	
	public static final String SPRING_DATA_REDIS_CACHE = "springDataRedisCache";
	
	public static final String STRING_REDIS_TEMPLATE = "stringRedisTemplate";
	
	private String componentKey;
	
	private Object componentBean;
	
	/**
	 * Stays -1 until subscribeMessage runs with a recognised componentKey.
	 */
	private int useDB = -1;

	public RedisAbility() {
		super();
	}
	
	public RedisAbility(String componentKey, Object componentBean) {
		super();
		this.componentKey = componentKey;
		this.componentBean = componentBean;
	}



	public String getComponentKey() {
		return componentKey;
	}

	public void setComponentKey(String componentKey) {
		this.componentKey = componentKey;
	}

	public Object getComponentBean() {
		return componentBean;
	}

	public void setComponentBean(Object componentBean) {
		this.componentBean = componentBean;
	}
	
	public int getUseDB() {
		return useDB;
	}
	
	/**
	 * BeanFactory is tried first. The SpringContextUtil fallback runs only when that lookup
	 * throws, and whatever results, including null, is returned.
	 */
	StringRedisTemplate getRedisTemplate() {
		StringRedisTemplate redisTemplate = null;
		try {
			redisTemplate = BeanFactory.getInstance().getBean(StringRedisTemplate.class);
		}catch (Exception e){
			if (null == redisTemplate) {
				redisTemplate = SpringContextUtil.getBean(StringRedisTemplate.class);
			}
		}
		return redisTemplate;
	}
	
	public void subscribeMessage(String...channels) {
		switch (this.componentKey) {
		case REDIS_STORE : {
			try {
				final RedisStore redisStore = (RedisStore) this.componentBean;
				// Taken first, so useDB holds the store's db even if the subscription then fails.
				this.useDB = redisStore.getDb();
				StringRedisTemplate redisTemplate = getRedisTemplate();
				// The store and the Spring template count as one server when the host, port and
				// database match the spring.redis.* values (defaults 6379 and 0). If they match
				// and the listener bean exists without a template, it gets this one, and the break
				// skips the JedisPubSub subscription.
				if (null != redisTemplate) {
					String redisTemplateHost = CompositeAppConfigProperties.getInstance().getValue("spring.redis.host");
					int redisTemplatePort = CompositeAppConfigProperties.getInstance().intValue("spring.redis.port", 6379);
					int redisTemplateDB = CompositeAppConfigProperties.getInstance().intValue("spring.redis.database", 0);
					RedisMessageReceivedListener redisMessageListener = SpringIoCompatible.getBean(RedisMessageReceivedListener.class);
					if (redisStore.isInstanceOf(redisTemplateHost, redisTemplatePort, redisTemplateDB)	
						&& null != redisMessageListener && null == redisMessageListener.getRedisTemplate()) {
						redisMessageListener.setRedisTemplate(redisTemplate);
						log.warn("Internal REDIS_STORE is same as RedisTemplate config, RedisMessageReceivedListener is the final Redis MessageListener");
						break;
					}
				}
				log.warn("Internal REDIS_STORE JedisPubSub is the final Redis MessageListener");
				// Otherwise the store subscribes directly, and each message is handed to every
				// RedisMessageHandler bean, looked up anew per message.
				redisStore.subscribeMessage(new JedisPubSub() {
					public void onMessage(String channel, String message) {
						Map<String, RedisMessageHandler> beansMap = SpringIoCompatible.getBeansOfType(RedisMessageHandler.class);
						if (null != beansMap &&	BizObjects.isNotEmpty(beansMap.values())) {
							for (RedisMessageHandler handler : beansMap.values()) {
								handler.processMessage(channel, message);
							}
						}
					};
				}, channels);
			} catch (Throwable e) {
				// Any failure, including a ClassCastException when componentBean is not a
				// RedisStore, surfaces as BizException.
				throw new BizException("Redis subscribeMessage error ", e);
			}
			// useDB keeps the store's own db number here too.
			break;
		}
		case STRING_REDIS_TEMPLATE:
		case SPRING_DATA_REDIS_CACHE:
			// The Spring-based clients make no subscription here; only useDB is set, from
			// spring.redis.database with default 0.
			this.useDB = CompositeAppConfigProperties.getInstance().intValue("spring.redis.database", 0);
			break;
		}
	}
	
	public boolean publishMessage(String channel, Object message) {
		// Returns true when the send succeeded, or when nothing was sent because channel is blank
		// or message is null. Returns false only on an exception or an unrecognised componentKey.
		switch (this.componentKey) {
		case REDIS_STORE: {
			try {
				if (Strings.isNotBlank(channel) && null != message) {
					// Strings are sent unchanged; other objects go through fastjson, so Integer 5
					// is sent as the text 5.
					String messageBody = (message instanceof String ? (String)message : JSON.toJSONString(message));
					((RedisStore) componentBean).publishMessage(channel, messageBody);
				}
			} catch (Throwable t) {
				RedisAbility.log.error(String.format("%s publishMessage, channel=%s", this.componentKey, channel), t);
				return false;
			}
			break;
		}
		case SPRING_DATA_REDIS_CACHE: {
			try {
				if (Strings.isNotBlank(channel) && null != message) {
					((SpringDataRedisCache) componentBean).publishMessage(channel, message);
				}
			} catch (Throwable t) {
				RedisAbility.log.error(String.format("%s publishMessage, channel=%s", this.componentKey, channel), t);
				return false;
			}
			break;
		}
		case STRING_REDIS_TEMPLATE: {
			try {
				if (Strings.isNotBlank(channel) && null != message) {
					((StringRedisTemplate)componentBean).convertAndSend(channel, message);
				}
			} catch (Throwable t) {
				RedisAbility.log.error(String.format("%s publishMessage, channel=%s", this.componentKey, channel), t);
				return false;
			}
			break;
		}
		default:
			return false;
		}
		return true;
	}

	public void set(String key, String value, long expiredMills) {
		// expiredMills of zero or less stores without expiry. Client failures are logged and
		// swallowed.
		switch (this.componentKey) {
			case REDIS_STORE : {
				try {
					// The RedisStore variant takes whole seconds, so 1500 ms becomes 1 second by
					// integer division.
					if (0L >= expiredMills) {
						((RedisStore) componentBean).set(key, value);
					} else {
						((RedisStore) componentBean).set(key, value, Integer.valueOf(String.valueOf(expiredMills / 1000)));
					}
					
				} catch (Throwable e) {
					RedisAbility.log.error(String.format("%s setCache, key=%s", this.componentKey, key), e);
				}
				break;
			}
			case SPRING_DATA_REDIS_CACHE : {
				try {
					if (0L >= expiredMills) {
						((SpringDataRedisCache) componentBean).set(key, value);
					} else {
						((SpringDataRedisCache) componentBean).set(key, value, expiredMills, TimeUnit.MILLISECONDS);
					}
					
				} catch (Throwable e) {
					RedisAbility.log.error(String.format("%s setCache, key=%s", this.componentKey, key), e);
				}
				break;
			}
			case STRING_REDIS_TEMPLATE : {
				try {
					if (0L >= expiredMills) {
						((StringRedisTemplate) componentBean).opsForValue().set(key, value);
					} else {
						((StringRedisTemplate) componentBean).opsForValue().set(key, value, expiredMills, TimeUnit.MILLISECONDS);
					}
					
				} catch (Throwable e) {
					RedisAbility.log.error(String.format("%s setCache, key=%s", this.componentKey, key), e);
				}
				break;
			}
		}
	}
	
	public String get(String key) {
		// Returns null after a logged client failure or when componentKey matches no case.
		switch (this.componentKey) {
		case REDIS_STORE : {
			try {
				return ((RedisStore) componentBean).get(key);
			} catch (Throwable e) {
				RedisAbility.log.error(String.format("%s getCache, key=%s", this.componentKey, key), e);
			}
			break;
		}
		case SPRING_DATA_REDIS_CACHE : {
			try {
				// A stored value that is not a String fails this cast; the exception is caught and
				// logged, and null is returned.
				return (String) ((SpringDataRedisCache) componentBean).get(key);
			} catch (Throwable e) {
				RedisAbility.log.error(String.format("%s getCache, key=%s", this.componentKey, key), e);
			}
			break;
		}
		case STRING_REDIS_TEMPLATE : {
			try {
				return ((StringRedisTemplate) componentBean).opsForValue().get(key);
			} catch (Throwable e) {
				RedisAbility.log.error(String.format("%s getCache, key=%s", this.componentKey, key), e);
			}
			break;
		}
	}
		return null;
	}
	
	public void delete(String[] keys) {
		// Returns without contacting Redis when no keys are given. Client errors below are
		// swallowed without logging.
		if (BizObjects.isEmpty(keys)) {
			return;
		}
		switch (this.componentKey) {
		case REDIS_STORE : {
			try {
				((RedisStore) componentBean).delMultiKeys(keys);
			} catch (Throwable e) {
			}
			break;
		}
		case SPRING_DATA_REDIS_CACHE : {
			try {
				((SpringDataRedisCache) componentBean).del(keys);
			} catch (Throwable e) {
			}
		}
		case STRING_REDIS_TEMPLATE : {
			try {
				((StringRedisTemplate) componentBean).delete(Arrays.asList(keys));
			} catch (Throwable e) {
			}
			break;
		}
	}
	}
	
	public void delete(String key) {
		// Client errors are swallowed without logging, so a failed delete is silent.
		switch (this.componentKey) {
		case REDIS_STORE : {
			try {
				((RedisStore) componentBean).del(key);
			} catch (Throwable e) {
			}
			break;
		}
		case SPRING_DATA_REDIS_CACHE : {
			try {
				((SpringDataRedisCache) componentBean).del(key);
			} catch (Throwable e) {
			}
		}
		case STRING_REDIS_TEMPLATE : {
			try {
				((StringRedisTemplate) componentBean).delete(key);
			} catch (Throwable e) {
			}
			break;
		}
	}
	}
	
	public void expire(String key, long mills) {
		switch (this.componentKey) {
		case REDIS_STORE : {
			try {
				// The deadline is passed as absolute Unix seconds: now = 1,000,000 ms and mills =
				// 5000 give 1,005,000 / 1000 = 1005.
				long unixTimeSecs = (System.currentTimeMillis() + mills) / 1000;
				((RedisStore) componentBean).expireAt(key, unixTimeSecs);
			} catch (Throwable e) {
			}
			break;
		}
		case SPRING_DATA_REDIS_CACHE : {
			try {
				((SpringDataRedisCache) componentBean).expired(key, mills, TimeUnit.MILLISECONDS);
			} catch (Throwable e) {
			}
		}
		case STRING_REDIS_TEMPLATE : {
			try {
				((StringRedisTemplate) componentBean).expire(key, mills, TimeUnit.MILLISECONDS);
			} catch (Throwable e) {
			}
			break;
		}
	}
	}
	
	/**
	 * Returns true only when this call created the key. A null value throws inside the try and
	 * yields false, as does any client error.
	 */
	public boolean setNX(String key, Object value, long expireMills) {
		switch (this.componentKey) {
			case REDIS_STORE : {
				try {
					// The deadline is computed before the write but applied only if setNX
					// succeeded, so an existing key keeps its own expiry.
					long unixTimeSecs = (System.currentTimeMillis() + expireMills) / 1000;
					boolean setNx = ((RedisStore) componentBean).setNX(key, value.toString());
					if (setNx) {
						((RedisStore) componentBean).expireAt(key, unixTimeSecs);
					}
					return setNx;
				} catch (Throwable e) {
					return false;
				}
			}
			case SPRING_DATA_REDIS_CACHE : {
				try {
					return ((SpringDataRedisCache) componentBean).tryLock(key, value.toString(), expireMills);
				} catch (Throwable e) {
					return false;
				}
			}
			case STRING_REDIS_TEMPLATE : {
				try {
					// A null reply from setIfAbsent counts as not set, and the expiry is applied
					// only after a successful set.
					Boolean setNx = ((StringRedisTemplate) componentBean).opsForValue().setIfAbsent(key, value.toString());
					if (null == setNx || !setNx.booleanValue()) {
						return false;
					}
					if (setNx) {
						((StringRedisTemplate) componentBean).expire(key, expireMills, TimeUnit.MILLISECONDS);
					}
					return setNx;
				} catch (Throwable e) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * The RedisStore and SpringDataRedisCache results and exceptions pass straight through. The
	 * StringRedisTemplate branch returns true once its scan finishes.
	 */
	public boolean scan(final String keyPattern, final int count, final RedisScanCallback callback) throws Throwable {
		switch (this.componentKey) {
		case REDIS_STORE : {
			return ((RedisStore) componentBean).scan(keyPattern, count, callback);
		}
		case SPRING_DATA_REDIS_CACHE : {
			return ((SpringDataRedisCache) componentBean).scanAndCallback(keyPattern, count, callback);
		}
		case STRING_REDIS_TEMPLATE : {
			((StringRedisTemplate) componentBean).execute(new RedisCallback<Set<String>>(){
	            public Set<String> doInRedis(RedisConnection connection) throws DataAccessException {
	                Set<String> keys = new HashSet<String>();
	                try (Cursor<byte[]> cursor = connection.scan(new ScanOptions.ScanOptionsBuilder().match(keyPattern).count(count).build())) {
	    				while (cursor.hasNext()) {
	    				    keys.add(new String(cursor.next()));
	    				}
	                }
	                if (BizObjects.isNotEmpty(keys)) {
	    				callback.handle(Lists.newArrayList(keys));
	    			}
	                return keys;
	            }
	        });
			return true;
		}
	}
		return false;
	}

}
