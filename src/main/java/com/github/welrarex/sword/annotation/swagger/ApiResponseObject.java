package com.github.welrarex.sword.annotation.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * swagger response body 注解: 标注在handler方法上, 其200响应引用以name命名的模型
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiResponseObject {

    /**
     * When name is blank, the model is named after the handler method plus "Response", so save
     * gives SaveResponse.
     */
    String name() default "";
    String description() default "";
    // Like ApiRequestObject, every use must list its properties, even if only as an empty array.
    ApiResponseProperty[] properties();

}
