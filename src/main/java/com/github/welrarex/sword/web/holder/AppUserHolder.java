/*
 * Same thread-bound holder as the admin one but for front-end users, kept in its own inheritable
 * thread-local so an admin user and an app user can be held on one thread independently.
 */
package com.github.welrarex.sword.web.holder;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.util.ReflectionUtil;

/**
 * 前台登录用户持有者，跟当前线程绑定
 */
public class AppUserHolder {
	
	private static ThreadLocal<Object> THREAD_LOCAL = new InheritableThreadLocal<>();
	
	/**
	 * 设置当前登录用户
	 * @param user
	 */
	public static void set(final Object user) {
		if (null == user) {
			return;
		}
		THREAD_LOCAL.set(user);
	}
	
	/**
	 * 重置当前登录用户
	 */
	public static void remove() {
		THREAD_LOCAL.remove();
	}

	/**
	 * 获取当前线程登录的用户
	 * @return
	 */
	public static <T> T get() {
		return (T) THREAD_LOCAL.get();
	}
	
	/**
	 * 获取当前线程登录的用户
	 * @param throwsExIfNull
	 * @return
	 */
	public static <T> T get(boolean throwsExIfNull) {
		T user = (T) THREAD_LOCAL.get();
		if (null == user && throwsExIfNull) {
			throw new BizException(BasicMessage.UN_LOGINED);
		}
		return user;
	}
	
	/**
	 * 获取当前线程登录的用户ID
	 * @return
	 */
	public static <T> T getCurrentUserId() {
		return getCurrentUserId(false);
	}
	
	/**
	 * 获取当前线程登录的用户ID
	 * @param throwsExIfNull 是否抛出异常
	 * @return
	 */
	public static <T> T getCurrentUserId(boolean throwsExIfNull) {
		// The id is read reflectively from a field named id on whatever object was set. With
		// throwsExIfNull false, a missing user or a null id gives null; with it true, a missing
		// user raises UN_LOGINED and a user with a null id raises LOGIN_INVALID.
		Object user = get();
		if (null == user) {
			if (throwsExIfNull) {
				throw new BizException(BasicMessage.UN_LOGINED);
			}
			return null;
		}
		T userId = (T) ReflectionUtil.getFieldValue(user, "id");
		if (null == userId && throwsExIfNull) { 
			throw new BizException(BasicMessage.LOGIN_INVALID);
		}
		return userId;
	}
	
}
