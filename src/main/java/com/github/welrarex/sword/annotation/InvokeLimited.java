package com.github.welrarex.sword.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 调用次数限制 注解标注
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface InvokeLimited {

	/**
	 * 是否进行分布式限制
	 */
	public enum InvokeLimitedType {
		/**
		 * 本地限制
		 */
		LOCAL,
		/**
		 * 分布式限制
		 */
		DISTRIBUTED
	}
	
	/**
	 * 限制类型：本地限制 ｜ 分布式限制
	 * @return
	 */
	InvokeLimitedType type() default InvokeLimitedType.LOCAL;
	
	/**
	 * 时间范围内允许调用次数
	 */
	int limit() default 200;
	
}
