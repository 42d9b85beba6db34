/*
 * Builds colon-joined Redis keys. custom creates a new mutable instance with the optional
 * application name and the module, end appends segments in call order, and build joins them all.
 */
package com.github.welrarex.toolbox.cache.redis;

import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Redis key 构造：custom("monitor").end("slow_sql").build() => "应用名:monitor:slow_sql"<br />
 * 未配置 spring.application.name 时没有应用名一段，即 "monitor:slow_sql"
 */
public class RedisKeys {

	private static final String SEPARATOR = ":";

	private final List<String> parts = new ArrayList<>();

	private RedisKeys() {
	}

	public static RedisKeys custom(String module) {
		RedisKeys keys = new RedisKeys();
		// 公共 Redis 为多个应用共用，key 以应用名开头互不相扰
		String appName = CompositeAppConfigProperties.getInstance().getValue("spring.application.name");
		if (ToolBox.Strings.isNotBlank(appName)) {
			keys.parts.add(appName);
		}
		keys.parts.add(module);
		return keys;
	}

	public RedisKeys end(String name) {
		parts.add(name);
		return this;
	}

	public String build() {
		// Segments are joined as given: a null segment becomes "null", and an empty one leaves a
		// doubled colon.
		return String.join(SEPARATOR, parts);
	}

}
