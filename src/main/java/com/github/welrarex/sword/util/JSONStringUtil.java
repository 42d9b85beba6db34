/*
 * Thin wrappers over fastjson that serialize any object and parse JSON object text into a
 * key-sorted map; parse failures are logged at warn and returned as null.
 */
package com.github.welrarex.sword.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.sword.core.Strings;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 文本工具（fastjson）
 */
public class JSONStringUtil {

	private static final Logger log = LoggerFactory.getLogger(JSONStringUtil.class);

	public static String toJSONString(Object obj) {
		return JSON.toJSONString(obj);
	}

	/** JSON 对象文本转为按键排序的 Map（TreeMap，与 BaseDO 的属性顺序一致）；空白或不是 JSON 对象的文本返回 null */
	public static Map<String, Object> toMap(String json) {
		if (Strings.isBlank(json)) {
			return null;
		}
		try {
			Object obj = JSON.parse(json);
			// Arrays and scalars give null; the TreeMap copy orders the top-level keys, so
			// {"b":1,"a":2} iterates a then b, while nested objects stay fastjson types.
			return obj instanceof JSONObject ? new TreeMap<>((JSONObject) obj) : null;
		} catch (RuntimeException e) {
			// Only the message is logged and the exception is not rethrown.
			log.warn("Parse JSON to map failed: {}", e.getMessage());
			return null;
		}
	}

	private JSONStringUtil() {
	}

}
