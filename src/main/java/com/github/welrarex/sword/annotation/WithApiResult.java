package com.github.welrarex.sword.annotation;

import com.github.welrarex.sword.web.HttpResult;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用统一HTTP接口返回
 * 
 * 
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WithApiResult {
		
	/**
	 * 统一http结果
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	Class<HttpResult> result() default HttpResult.class;
	
}
