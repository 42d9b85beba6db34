/*
 * Serializable response envelope filled by the success and failure factories, which set status,
 * code, message and data; extra data and elapsed time are added afterwards.
 */
package com.github.welrarex.sword.web;

import com.github.welrarex.sword.domain.ResultDO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 统一HTTP接口返回结果
 */
public class HttpResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * success sets this true; failure and the implicit constructor leave it false.
	 */
	private boolean status;

	private int code;

	private String message;

	private T data;

	/** 非编码类的附加数据 */
	private Map<String, Object> extraData = new HashMap<>();

	/** 请求耗时（毫秒） */
	private long elapsedMillis;

	public static <T> HttpResult<T> success(T data) {
		HttpResult<T> result = new HttpResult<>();
		result.status = true;
		result.code = ResultDO.SUCCESS_CODE;
		result.message = ResultDO.SUCCESS_MESSAGE;
		result.data = data;
		return result;
	}

	public static <T> HttpResult<T> failure(String message) {
		return failure(ResultDO.FAILURE_CODE, message);
	}

	public static <T> HttpResult<T> failure(int code, String message) {
		HttpResult<T> result = new HttpResult<>();
		result.code = code;
		result.message = message;
		return result;
	}

	public void addExtraData(String key, Object value) {
		extraData.put(key, value);
	}

	public boolean isStatus() {
		return status;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}

	public long getElapsedMillis() {
		return elapsedMillis;
	}

	public void setElapsedMillis(long elapsedMillis) {
		this.elapsedMillis = elapsedMillis;
	}

}
