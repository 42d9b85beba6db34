/*
 * Bean Validation constraint checked by StringMobileValidator; it can be placed on fields,
 * getters, parameters or other annotations, and it is retained at runtime so the validator can
 * read it.
 */
package com.github.welrarex.sword.validate.constrains;

import com.github.welrarex.sword.validate.validator.StringMobileValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 手机号码：中国大陆11位手机号
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = StringMobileValidator.class)
public @interface Mobile {

	String message() default "手机号码格式不正确";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

}
