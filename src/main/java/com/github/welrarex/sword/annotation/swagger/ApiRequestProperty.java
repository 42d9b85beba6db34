/*
 * Describes one request field by a required name and type, plus an optional description, reference
 * type, example and required flag; it is usable only inside another annotation.
 */
package com.github.welrarex.sword.annotation.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TODO swagger request property 注解
 *
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRequestProperty {

    String name();
    String description() default "";
    String refType() default "";
    String type();
    /** 样例 */
    String example() default "";
    /** 必填 */
    boolean required() default false;
    
}
