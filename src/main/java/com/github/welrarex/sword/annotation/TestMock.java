package com.github.welrarex.sword.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 联调测试环境
 * 作用于后台方法的 + HttpServletRequest request
 * <p>
 * 由于我们提供了测试环境进行联调式的测试，以便于在测试的时候获取到每次请求的数据，供研发同学调试bug时使用，
 * 所以会对合法的请求进行监听，并将请求的URL以及参数和返回值作为mock持久化, 如果同一个接口的默认的 @uniqKey
 * 进行持久化更新。数据通过请求的HTTP参数来进行获取。
 * <p>
 *
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TestMock {

	/**
	 * 唯一key，如果有指定参数，则取指定的参数 否则认为该接口是只请求一次就可以了 [{"uniqKey1":"都有","uniqKey2":"需要看系统是如何请求的"}]
	 * @return
	 */
	String uniqKey();

	/**
	 * 测试环境
	 * @return
	 */
	String env() default "local"; // local、test、dev

}
