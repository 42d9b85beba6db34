/*
 * Looks up beans first through the toolbox BeanFactory and then through SpringContextUtil, turning
 * a failed lookup into an empty map or null instead of an exception.
 */
package com.github.welrarex.sword.util;

import com.github.welrarex.sword.component.SpringContextUtil;
import com.github.welrarex.toolbox.spring.BeanFactory;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * @desc SpringIoC兼容
 * 
 */
public final class SpringIoCompatible {

	public static <T> Map<String,T> getBeansOfType(Class<T> type) {
		try {
			// If this call throws, the SpringContextUtil fallback is skipped entirely and the
			// method returns the empty map.
			Map<String,T> objMap = BeanFactory.getInstance().getBeansOfType(type);
			if(null != objMap) {
				return objMap;
			}
			return SpringContextUtil.getBeansOfType(type);
		} catch (Throwable e) {
		}
		return Maps.newHashMap();
	}
	
	public static <T> T getBean(Class<T> type) {
		try {
			T object = BeanFactory.getInstance().getBean(type);
			if(null != object) {
				return object;
			}
			return SpringContextUtil.getBean(type);
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * 根据BeanName注入
	 */
	public static <T> T getBean(String beanName) {
		try {
			// The cast is unchecked, so a wrong type shows up as a ClassCastException at the
			// caller's assignment; Errors still propagate, since only Exception is caught.
			T object = (T) BeanFactory.getInstance().getBean(beanName);
			if(null != object) {
				return object;
			}
			return SpringContextUtil.getBean(beanName);
		} catch (Exception e) {
		}
		return null;
	}
	
}
