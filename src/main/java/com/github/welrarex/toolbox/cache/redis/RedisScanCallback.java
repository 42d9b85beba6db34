package com.github.welrarex.toolbox.cache.redis;

import java.util.List;

/**
 * SCAN 匹配到的一批 key 的回调
 */
public interface RedisScanCallback {

	/**
	 * keys is never empty, but the same key may repeat across calls.
	 */
	void handle(List<String> keys);

}
