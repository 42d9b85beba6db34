package com.github.welrarex.sword.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.github.welrarex.sword.core.Strings;

import java.util.Map;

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

	/** JSON 对象文本转为 Map，保持文本中的键顺序；空白或不是 JSON 对象的文本返回 null */
	public static Map<String, Object> toMap(String json) {
		if (Strings.isBlank(json)) {
			return null;
		}
		try {
			Object obj = JSON.parse(json, Feature.OrderedField);
			return obj instanceof JSONObject ? (JSONObject) obj : null;
		} catch (RuntimeException e) {
			log.warn("Parse JSON to map failed: {}", e.getMessage());
			return null;
		}
	}

	private JSONStringUtil() {
	}

}
