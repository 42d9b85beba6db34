/*
 * Wraps a JedisPool for one Redis server. Each command borrows a pooled connection through
 * execute, and that connection is returned when the lambda ends. Subscriptions instead run on
 * their own daemon thread with a separate connection. A lazily built public instance is configured
 * from redis.store.public.* settings. Command results are passed through as Jedis returns them,
 * and connection or command failures surface as Jedis exceptions.
 */
package com.github.welrarex.toolbox.cache.redis;

import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * 基于 Jedis 连接池的 Redis 存储
 */
public class RedisStore {

	private static final Logger log = LoggerFactory.getLogger(RedisStore.class);

	/**
	 * volatile, so the double-checked lazy initialisation in defaultPublic hands other threads a
	 * fully built store.
	 */
	private static volatile RedisStore defaultPublic;

	private final String name;
	private final String host;
	private final int port;
	private final int db;
	private final String password;
	private final int timeoutMills;
	private final JedisPool pool;

	private RedisStore(String name, String host, int port, String password, int db, int timeoutMills) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.db = db;
		this.password = password;
		this.timeoutMills = timeoutMills;
		// A blank password is passed as null so no AUTH is sent; the pool keeps the default
		// JedisPoolConfig limits.
		this.pool = new JedisPool(new JedisPoolConfig(), host, port, timeoutMills,
				ToolBox.Strings.isBlank(password) ? null : password, db);
	}

	/**
	 * 由 redis.store.public.* 配置的公共 Redis（名为 public）；未配置 host 时返回 null，配置出现后再取即可
	 */
	public static RedisStore defaultPublic() {
		if (null == defaultPublic) {
			synchronized (RedisStore.class) {
				if (null == defaultPublic) {
					CompositeAppConfigProperties conf = CompositeAppConfigProperties.getInstance();
					String host = conf.getValue("redis.store.public.host");
					if (ToolBox.Strings.isBlank(host)) {
						return null;
					}
					defaultPublic = new RedisStore("public", host.trim(),
							conf.intValue("redis.store.public.port", 6379),
							conf.getValue("redis.store.public.password"),
							conf.intValue("redis.store.public.db", 0),
							conf.intValue("redis.store.public.timeout", 2000));
				}
			}
		}
		return defaultPublic;
	}

	private <T> T execute(Function<Jedis, T> action) {
		// try-with-resources closes the Jedis, which returns the connection to the pool even when
		// the action throws.
		try (Jedis jedis = pool.getResource()) {
			return action.apply(jedis);
		}
	}

	/**
	 * 能取得连接且 PING 通过
	 */
	public boolean isReady() {
		try {
			// Any failure, including an unreachable server or an exhausted pool, is logged and
			// reported as false rather than thrown.
			return "PONG".equalsIgnoreCase(execute(Jedis::ping));
		} catch (Exception e) {
			log.warn("RedisStore[{}] {}:{} is not ready: {}", name, host, port, e.getMessage());
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getDb() {
		return db;
	}

	public boolean isInstanceOf(String host, int port, int db) {
		return ToolBox.Strings.equalsIgnoreCase(this.host, host) && this.port == port && this.db == db;
	}

	/**
	 * Jedis 的订阅会一直阻塞，故在单独的守护线程里进行；连接断开时每秒重连一次，直到全部退订。
	 * 订阅用不属于连接池的独立连接，出错时关闭，订阅过的连接不会再交给其他调用
	 */
	public void subscribeMessage(final JedisPubSub jedisPubSub, final String... channels) {
		Thread subscriber = new Thread(() -> {
			// The loop ends when the pool is closed, when subscribe returns after everything is
			// unsubscribed, or when an interrupt arrives during the pause.
			while (!pool.isClosed()) {
				// Each attempt opens a new connection and authenticates if a password is set; the
				// same JedisPubSub object is reused on every retry.
				try (Jedis jedis = new Jedis(host, port, timeoutMills)) {
					if (ToolBox.Strings.isNotBlank(password)) {
						jedis.auth(password);
					}
					jedis.subscribe(jedisPubSub, channels);
					return;
				} catch (Exception e) {
					log.error("RedisStore[{}] subscribe {} error, retry in 1s", name, Arrays.toString(channels), e);
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "RedisStore-" + name + "-subscriber");
		// Daemon, so a subscriber blocked in subscribe doesn't keep the JVM alive at shutdown.
		subscriber.setDaemon(true);
		subscriber.start();
	}

	public Long publishMessage(String channel, String message) {
		return execute(jedis -> jedis.publish(channel, message));
	}

	public String set(String key, String value) {
		return execute(jedis -> jedis.set(key, value));
	}

	/**
	 * @param seconds 过期秒数，须大于 0
	 */
	public String set(String key, String value, int seconds) {
		// SETEX writes the value and the expiry together; Redis answers an error for seconds of 0
		// or less.
		return execute(jedis -> jedis.setex(key, seconds, value));
	}

	public String get(String key) {
		return execute(jedis -> jedis.get(key));
	}

	public Long del(String key) {
		return execute(jedis -> jedis.del(key));
	}

	public Long delMultiKeys(String... keys) {
		return execute(jedis -> jedis.del(keys));
	}

	/**
	 * @param unixTimeSecs 到期时刻，Unix 秒
	 */
	public Long expireAt(String key, long unixTimeSecs) {
		return execute(jedis -> jedis.expireAt(key, unixTimeSecs));
	}

	/**
	 * key 不存在时写入，写入成功返回 true
	 */
	public boolean setNX(String key, String value) {
		// SETNX replies 1 when it writes and 0 when the key exists; comparing with equals also
		// treats a null reply as false.
		return Long.valueOf(1L).equals(execute(jedis -> jedis.setnx(key, value)));
	}

	/**
	 * 以 SCAN 遍历匹配的 key，每批非空结果交给 callback（同一 key 可能出现在不止一批中）；遍历完返回 true
	 */
	public boolean scan(String keyPattern, int count, RedisScanCallback callback) {
		// COUNT is a per-round-trip hint, not a limit on matches, so a batch may hold more or
		// fewer keys than count.
		ScanParams params = new ScanParams().match(keyPattern).count(count);
		// The whole scan holds one pooled connection until the cursor comes back to "0"; an
		// exception from the callback ends the scan and propagates.
		return execute(jedis -> {
			String cursor = ScanParams.SCAN_POINTER_START;
			do {
				ScanResult<String> result = jedis.scan(cursor, params);
				if (!result.getResult().isEmpty()) {
					callback.handle(result.getResult());
				}
				cursor = result.getCursor();
			} while (!ScanParams.SCAN_POINTER_START.equals(cursor));
			return true;
		});
	}

	public Long zadd(String key, double score, String member) {
		return execute(jedis -> jedis.zadd(key, score, member));
	}

	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max) {
		return execute(jedis -> jedis.zrangeByScoreWithScores(key, min, max));
	}

}
