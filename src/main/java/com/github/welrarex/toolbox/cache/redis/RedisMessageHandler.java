package com.github.welrarex.toolbox.cache.redis;

/**
 * Redis 订阅消息的处理者：容器中的每个实现都会收到所有已订阅通道的消息，按 channel 自行筛选
 */
public interface RedisMessageHandler {

	/**
	 * Filter on channel first, because other handlers receive this message too.
	 */
	void processMessage(String channel, String messageBody);

}
