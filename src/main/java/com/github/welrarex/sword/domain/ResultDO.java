/*
 * Generic response wrapper holding a success flag, a numeric code, a message, a payload entry and
 * a map of extra values. Static factories build the common shapes. Success variants set
 * success=true, code SUCCESS_CODE (1) unless a code is passed, and SUCCESS_MESSAGE. Failure
 * variants use FAILURE_CODE (-1) or a given code, with a message passed in or looked up from
 * BasicMessage. result maps a boolean check onto success(true) or failure(message).
 */
package com.github.welrarex.sword.domain;

import com.github.welrarex.sword.domain.enumtype.BasicMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 结果封装，包括业务数据
 * </p>
 */
public class ResultDO<T> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * SUCCESS: 1
	 */
	public static final int SUCCESS_CODE = 1;
	/**
	 * FAILURE: -1
	 */
	public static final int FAILURE_CODE = -1;
	
	public static final String SUCCESS_MESSAGE = "SUCCESS";
	
	public static final String FAILURE_MESSAGE = "FAILURE";

	// SUCCESS_CODE = 1 表示业务成功执行
	private boolean success; 
	
	/** 返回信息 */
	private String message;
	
	/** 向页面返回编码 */
	private int code;
	
	/** 业务数据 */
	private T entry;
	
	/** 非编码类的附加数据  */
	private Map<String, Object> extraResultMap = new HashMap<>();

	public Map<String, Object> getExtraResultMap() {
		return extraResultMap;
	}
	
	/**
	 * The map is created with the object and never replaced here, so these calls never see null; a
	 * repeated key overwrites the earlier value.
	 */
	public void addExtraResult(String key, Object extraResult) {
		extraResultMap.put(key, extraResult);
	}
	
	public Object getExtraResult(String key) {
		return extraResultMap.get(key);
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int responseCode) {
		this.code = responseCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getEntry() {
		return entry;
	}
	
	public void setEntry(T entry) {
		this.entry = entry;
	}

	public static <T> ResultDO<T> failure() {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(false);
		result.setCode(ResultDO.FAILURE_CODE);
		result.setMessage(FAILURE_MESSAGE);
		return result;
	}
	
	/**
	 * setSuccess is not called here, so the flag keeps the boolean default false.
	 */
	public static <T> ResultDO<T> failure(String msg) {
		ResultDO<T> result = new ResultDO<T>();
		result.setCode(ResultDO.FAILURE_CODE);
		result.setMessage(msg);
		return result;
	}
	
	public static <T> ResultDO<T> failure(int responseCode) {
		ResultDO<T> result = new ResultDO<T>();
		result.setCode(responseCode); // BasicMessage Message的code
		// The message is whatever BasicMessage.map() returns for this code.
		result.setMessage(BasicMessage.map().get(responseCode));
		return result;
	}
	
	public static <T> ResultDO<T> fatal() {
		// Arguments go in (message, code) order to match failure(String, int).
		return ResultDO.failure(BasicMessage.FATAL.getMessage(), BasicMessage.FATAL.getCode());
	}
	
	public static <T> ResultDO<T> failure(String msg, int responseCode) {
		ResultDO<T> result = new ResultDO<T>();
		result.setMessage(msg);
		result.setCode(responseCode);
		return result;
	}
	
	/**
	 * Same as failure(int) but also carries a payload and sets the flag explicitly.
	 */
	public static <T> ResultDO<T> failure(T obj, int responseCode) {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(false);
		result.setCode(responseCode); // BasicMessage Message的code
		result.setMessage(BasicMessage.map().get(responseCode));
		result.setEntry(obj);
		return result;
	}
	
	public static <T> ResultDO<T> failure(T obj) {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(false);
		result.setCode(ResultDO.FAILURE_CODE);
		result.setMessage(FAILURE_MESSAGE);
		result.setEntry(obj);
		return result;
	}
	
	/**
	 * Takes both code and message from the MessageCode, so any implementing enum can be passed
	 * directly.
	 */
	public static <T> ResultDO<T> failure(MessageCode mc) {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(false);
		result.setCode(mc.getCode());
		result.setMessage(mc.getMessage());
		return result;
	}
	
	public static <T> ResultDO<T> failure(String msg, T obj) {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(false);
		result.setCode(ResultDO.FAILURE_CODE);
		result.setMessage(msg);
		result.setEntry(obj);
		return result;
	}
	
	public static <T> ResultDO<T> success() {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(true);
		result.setCode(ResultDO.SUCCESS_CODE);
		result.setMessage(SUCCESS_MESSAGE);
		return result;
	}

	public static <T> ResultDO<T> success(T obj) {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(true);
		result.setCode(ResultDO.SUCCESS_CODE);
		result.setMessage(SUCCESS_MESSAGE);
		result.setEntry(obj);
		return result;
	}
	
	public static <T> ResultDO<T> success(T obj, int responseCode) {
		// Starts from success(obj), so only the code changes: success(x, 201) gives success=true,
		// code 201, message "SUCCESS", entry x.
		ResultDO<T> result = ResultDO.success(obj);
		result.setCode(responseCode);
		return result;
	}
	
	public static <T> ResultDO<T> success(int responseCode) {
		ResultDO<T> result = new ResultDO<T>();
		result.setSuccess(true);
		result.setCode(responseCode);
		result.setMessage(SUCCESS_MESSAGE);
		return result;
	}
	
	/**
	 * result(true, "m") gives success=true, code 1 and entry TRUE; result(false, "m") gives
	 * success=false, code -1, message "m" and no entry.
	 */
	public static ResultDO<Boolean> result(boolean expression, String message) {
		if (expression) {
			return ResultDO.success(true);
		}
		return ResultDO.failure(message);
	}
	
	@Override
	public String toString() {
		// The success flag is printed under the label "status".
		return "ResultDO [status=" + success + ", message=" + message + ", code=" + code
				+ ", entry=" + entry + ", extraResultMap" + extraResultMap + "]";
	}
	
}
