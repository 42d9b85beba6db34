/*
 * Spring Data Redis MessageListener that decodes each message's channel and body to strings and
 * passes the pair to every RedisMessageHandler bean in the container. Decoding uses the string
 * serializer of an injected StringRedisTemplate when one is set, and UTF-8 otherwise. A failing
 * handler is logged and the loop moves on, so one handler cannot stop the others from receiving
 * the message.
 */
package com.github.welrarex.sword.component;

import com.github.welrarex.sword.util.SpringIoCompatible;
import com.github.welrarex.toolbox.cache.redis.RedisMessageHandler;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Spring Redis 消息监听：收到的每条消息交给容器中所有的 RedisMessageHandler
 */
public class RedisMessageReceivedListener implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(RedisMessageReceivedListener.class);

	/**
	 * 由 RedisAbility 在公共 Redis 与 Spring Redis 为同一实例时设置，用其字符串序列化解码；未设置时按 UTF-8 解码
	 */
	private volatile StringRedisTemplate redisTemplate;

	@Override
	public void onMessage(Message message, byte[] pattern) {
		// Both parts are decoded once, and every handler gets the same strings.
		String channel = decode(message.getChannel());
		String body = decode(message.getBody());
		// 每条消息都重新查找处理者，后注册的 Bean 也能收到
		Map<String, RedisMessageHandler> handlers = SpringIoCompatible.getBeansOfType(RedisMessageHandler.class);
		for (Map.Entry<String, RedisMessageHandler> entry : handlers.entrySet()) {
			try {
				entry.getValue().processMessage(channel, body);
			} catch (Exception e) {
				log.error("RedisMessageHandler {} failed: channel={}, messageBody={}", entry.getKey(), channel, body, e);
			}
		}
	}

	private String decode(byte[] bytes) {
		if (null == bytes) {
			return null;
		}
		// The field is read into a local once, so a concurrent setRedisTemplate cannot switch
		// templates between the null check and the call.
		StringRedisTemplate template = this.redisTemplate;
		return null != template ? template.getStringSerializer().deserialize(bytes) : new String(bytes, StandardCharsets.UTF_8);
	}

	public StringRedisTemplate getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

}
