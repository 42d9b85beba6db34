/*
 * Bean Validation constraint checked by MoneyValidator. It is usable on fields, getters,
 * parameters and composed annotations, and it declares the message, groups and payload members
 * that every constraint must have.
 */
package com.github.welrarex.sword.validate.constrains;

import com.github.welrarex.sword.validate.validator.MoneyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 金额：非负数，最多两位有效小数
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = MoneyValidator.class)
public @interface Money {

	String message() default "金额格式不正确";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

}
