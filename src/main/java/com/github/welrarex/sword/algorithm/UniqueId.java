/*
 * Singleton that turns the wall clock into strictly increasing millisecond values under one lock.
 */
package com.github.welrarex.sword.algorithm;

/**
 * 基于毫秒时间的唯一ID：同一毫秒内多次获取时顺延，保证单进程内严格递增
 */
public class UniqueId {

	private static final UniqueId INSTANCE = new UniqueId();

	private long lastTime = 0L;

	private UniqueId() {
	}

	public static UniqueId getInstance() {
		return INSTANCE;
	}

	public synchronized long getUniqTime() {
		long now = System.currentTimeMillis();
		// Also covers a clock that has moved backwards; e.g. two calls within millisecond 1000
		// return 1000, then 1001.
		if (now <= lastTime) {
			now = lastTime + 1;
		}
		lastTime = now;
		return now;
	}

}
