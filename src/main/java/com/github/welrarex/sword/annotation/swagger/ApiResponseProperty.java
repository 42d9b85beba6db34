/*
 * Describes one response field by a required name and type, plus an optional description and
 * reference type; it is usable only inside another annotation.
 */
package com.github.welrarex.sword.annotation.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TODO swagger response property 注解
 *
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiResponseProperty {

    String name();
    String description() default "";
    String refType() default "";
    String type();
    
}
