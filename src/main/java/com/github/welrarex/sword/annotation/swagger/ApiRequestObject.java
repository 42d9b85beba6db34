/*
 * Marks a parameter, field or method with a named, described request body whose fields are listed
 * as nested ApiRequestProperty annotations, kept at runtime for reflection.
 */
package com.github.welrarex.sword.annotation.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TODO swagger request body 注解
 *
 */
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRequestObject {

    String name() default "";
    String description() default "";
    ApiRequestProperty[] properties();
    
}
