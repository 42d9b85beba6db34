/*
 * Fixed set of failure codes with default messages for MessageCode; a static block builds one
 * read-only code-to-message map when the enum is initialised, and map() returns it.
 */
package com.github.welrarex.sword.domain.enumtype;

import com.github.welrarex.sword.domain.MessageCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用的响应状态码和消息
 */
public enum BasicMessage implements MessageCode {

	FATAL(500, "系统繁忙，请稍后重试"),
	NOT_FOUND(404, "受访问资源不存在"),
	UN_LOGINED(1001, "用户未登录"),
	LOGIN_INVALID(1002, "登录信息无效，请重新登录"),
	READ_ONLY_ROLE(1003, "只读角色不允许此操作"),
	REDIS_STORE_NOT_READY(1004, "Redis存储未就绪");

	private static final Map<Integer, String> CODE_MESSAGE_MAP;

	static {
		// Runs after every constant is created, so values() is complete; if two constants shared a
		// code, the later message would win.
		Map<Integer, String> map = new HashMap<>();
		for (BasicMessage m : values()) {
			map.put(m.code, m.message);
		}
		CODE_MESSAGE_MAP = Collections.unmodifiableMap(map);
	}

	private final int code;

	private final String message;

	BasicMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/** code -> message */
	public static Map<Integer, String> map() {
		return CODE_MESSAGE_MAP;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/** 这里的状态都表示失败 */
	@Override
	public boolean isSuccess() {
		return false;
	}

}
