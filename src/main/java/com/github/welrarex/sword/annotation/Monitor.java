package com.github.welrarex.sword.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口监控: 用于监控接口ｔｈｒｏｗｓ异常或响应时间过长等异常情况
 * 
 * 
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Monitor {

	/**
	 * 如果访问目标具体业务异常，Class数组用于指定哪些异常跳过监控，默认为必须指定。Class空数组代表无忽略监控异常
	 * @return
	 */
	Class[] ignoreThrowableClass();
	
	/**
	 * 超过1000ms则开始报警
	 * @return
	 */
	long alarmElapsedMillis() default 1000l;
	
}
