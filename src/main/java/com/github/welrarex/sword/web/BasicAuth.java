/*
 * Marker annotation with no attributes, retained at runtime so it can be read by reflection on
 * types and methods.
 */
package com.github.welrarex.sword.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface BasicAuth {

}
