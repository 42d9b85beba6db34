/*
 * Finds a working Redis client and keeps it as a single shared RedisAbility in a volatile field.
 * It probes three sources in a fixed order: the default public RedisStore, a StringRedisTemplate
 * bean, then a SpringDataRedisCache bean. The first that succeeds is wrapped, stored and
 * subscribed to cache-change channels. The singleton constructor probes once, and if nothing is
 * found a background task keeps probing. presentRedisAbility serves the stored value, probes
 * again, or throws, which is why callers check hasRedisAbility first.
 */
package com.github.welrarex.sword.cache.redis;

import com.github.welrarex.sword.App;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.component.SpringContextUtil;
import com.github.welrarex.sword.component.SpringDataRedisCache;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.spring.BeanFactory;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 动态感知Redis 能力<br />
 */
public class RedisAwarer {

	private static final Logger log = LoggerFactory.getLogger(RedisAwarer.class);
	private static final RedisAwarer INSTANCE = new RedisAwarer();
	private volatile RedisAbility redisAbility;
	
	private RedisAwarer() {
		RedisAbility target = presentRedisAbility0();
		if (null == target) {
			monitorRedisAbility();
		}
	}
	
	/**
	 * Runs once on the shared executor after 30 ms. The loop stops as soon as a probe succeeds or
	 * another thread has set redisAbility.
	 */
	void monitorRedisAbility() {
		ExecutorServiceInstance.get().schedule(new Runnable() {
			@Override
			public void run() {
				int t = 0;
				RedisAbility ra = null;
				// t is compared before it is incremented, so at most 1024 probes run, logged as
				// tryTimes 1 to 1024.
				while (null == ra && null == redisAbility && (t++) < 1024) {
					log.info("Current RedisAbility=null, Checking... tryTimes={}", t);
					ra = presentRedisAbility0();
					if (null != ra) {
						break;
					}
					App.sleep(20, 200, t);
				}
			}
		}, 30, TimeUnit.MILLISECONDS);
	}
	
	public static RedisAwarer getInstance() {
		return INSTANCE;
	}
	
	public boolean hasRedisAbility() {
		return null != redisAbility;
	}
	
	/**
	 * Probes only while the field is still null; a successful probe here also stores the result
	 * and subscribes it.
	 */
	public RedisAbility presentRedisAbility() {
		if (null != redisAbility) {
			return redisAbility;
		}
		RedisAbility ability = presentRedisAbility0();
		if (null != ability) {
			return ability;
		}
		throw new BizException("Please check RedisAbility first by invoking method hasRedisAbility() !!!");
	}

	/**
	 * Order decides the winner when several sources are usable. Each isXxxOK check assigns
	 * redisAbility as a side effect, so subscribed receives the ability that was just stored.
	 */
	RedisAbility presentRedisAbility0() {
		if (isRedisStoreOK()) return subscribed(redisAbility);
		if (isRedisTemplateOK()) return subscribed(redisAbility);
		if (isSpringDataRedisCacheOK()) return subscribed(redisAbility);
		
		return null;
	}
	
	/**
	 * 得到的 RedisAbility 即订阅 GENERAL_CACHE_CHANGED 与 cache.redis.message.topics 的消息，同时定下其 useDB。
	 */
	private RedisAbility subscribed(RedisAbility ability) {
		// A hash set drops duplicates, so a configured topic that repeats GENERAL_CACHE_CHANGED is
		// subscribed only once.
		Set<String> channels = Sets.newHashSet("GENERAL_CACHE_CHANGED");
		String[] topics = CompositeAppConfigProperties.getInstance().arrayValue("cache.redis.message.topics");
		if (null != topics) {
			channels.addAll(Arrays.asList(topics));
		}
		// A failed subscription is only logged; the ability is still returned and counts as
		// available.
		try {
			ability.subscribeMessage(channels.toArray(new String[0]));
		} catch (Throwable e) {
			log.error("RedisAbility {} subscribeMessage {} error", ability.getComponentKey(), channels, e);
		}
		return ability;
	}
	
	@SuppressWarnings("unchecked")
	boolean isRedisStoreOK() {
		RedisStore redis = RedisStore.defaultPublic();
		if (null != redis && redis.isReady()) {
			redisAbility = new RedisAbility("redisStore", redis);
			log.info("The instance of RedisAbility is {}, named={}: [host={}, port={}, password=******, db={}]", 
					"redisStore", redis.getName(), redis.getHost(), redis.getPort(), redis.getDb());
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	boolean isSpringDataRedisCacheOK() {
		String redisTemplateHost = CompositeAppConfigProperties.getInstance().getValue("spring.redis.host");
		String redisTemplatePwd = CompositeAppConfigProperties.getInstance().getValue("spring.redis.password");
		// Host and password must both be non-blank, so a configuration without a password never
		// selects this source.
		if (ToolBox.Strings.isAnyBlank(redisTemplateHost, redisTemplatePwd)) {
			return false;
		}
		SpringDataRedisCache redisCache = null;
		// BeanFactory is tried first, and SpringContextUtil is used only when that lookup throws.
		try {
			redisCache = BeanFactory.getInstance().getBean(SpringDataRedisCache.class);
		} catch (Exception e) {
			if (null == redisCache) {
				redisCache = SpringContextUtil.getBean(SpringDataRedisCache.class);
			}
		}
		if (null != redisCache) {
			redisAbility = new RedisAbility("springDataRedisCache", redisCache);
			log.info("The instance of RedisAbility is {}", "springDataRedisCache");
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	boolean isRedisTemplateOK() {
		String redisTemplateHost = CompositeAppConfigProperties.getInstance().getValue("spring.redis.host");
		String redisTemplatePwd = CompositeAppConfigProperties.getInstance().getValue("spring.redis.password");
		// Same host and password rule as the SpringDataRedisCache check.
		if (ToolBox.Strings.isAnyBlank(redisTemplateHost, redisTemplatePwd)) {
			return false;
		}
		StringRedisTemplate redisTemplate = null;
		try {
			redisTemplate = BeanFactory.getInstance().getBean(StringRedisTemplate.class);
		} catch (Exception e) {
			if (null == redisTemplate) {
				redisTemplate = SpringContextUtil.getBean(StringRedisTemplate.class);
			}
		}
		if (null != redisTemplate) {
			redisAbility = new RedisAbility("stringRedisTemplate", redisTemplate);
			log.info("The instance of RedisAbility is {}", "stringRedisTemplate");
			return true;
		}
		return false;
	}
	
}
