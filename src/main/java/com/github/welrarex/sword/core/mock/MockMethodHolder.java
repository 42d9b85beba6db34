/*
 * Holds a process-wide concurrent registry from string keys to MockMethodInvocation beans, where
 * the first bean registered for a key wins.
 */
package com.github.welrarex.sword.core.mock;

import com.google.common.collect.Maps;

import java.util.Map;

public class MockMethodHolder {
	
	private static Map<String, MockMethodInvocation> map = Maps.newConcurrentMap();
	
	public static void register(String key, MockMethodInvocation bean) {
		map.putIfAbsent(key, bean);
	}
	
	public static MockMethodInvocation match(String uniqKey) {
		// Returns null when nothing is registered under the key.
		return map.get(uniqKey);
	}

}
