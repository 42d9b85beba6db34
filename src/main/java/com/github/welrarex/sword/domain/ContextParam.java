/*
 * Generic carrier that pairs a target object with a map of named parameters, so both can be passed
 * between modules as one value. The parameter map is created lazily: addParam, getParam and
 * removeParam each create an empty HashMap first if none is set. getParamMap therefore still
 * returns null on a fresh object until one of those methods, or setParamMap, has run.
 */
package com.github.welrarex.sword.domain;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 业务数据和上下文参数
 * 把业务数据和请求上下文参数放到一个载体对象,用于在不同业务模块之间传递,
 * 需要上下文参数的场景是很常见的.
 * </p>
 */
public class ContextParam<T> implements Serializable {
		
	private static final long serialVersionUID = 1L;
	
	private T target;
	
	private Map<String, Object> paramMap;

	public ContextParam() {
		super();
	}
	
	public ContextParam(T target) {
		super();
		this.target = target;
	}

	public T getTarget() {
		return target;
	}

	public void setTarget(T target) {
		this.target = target;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}
	
	public void addParam(String key, Object param) {
		if (null == getParamMap()) this.paramMap = new HashMap<>();
		this.paramMap.put(key, param);
	}
	
	@SuppressWarnings("unchecked")
	public <P> P getParam(String key) {
		// Even a read creates the map, so getParamMap stops returning null after the first
		// getParam call.
		if (null == getParamMap()) this.paramMap = new HashMap<>();
		return (P) this.paramMap.get(key);
	}
	
	public void removeParam(String key) {
		if (null == getParamMap()) this.paramMap = new HashMap<>();
		this.paramMap.remove(key);
	}
	
	@Override
    public String toString() {
    	return Strings.concat(getClass().getSimpleName(), ":", BizObjects.getSortedFields(this).toString());
    }

}
