/*
 * Runs Bean Validation constraints on an object through one shared default Validator, either
 * collecting every violation message or throwing on the first one.
 */
package com.github.welrarex.sword.validate;

import com.github.welrarex.sword.BizException;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

public class BeanValidator {

	/**
	 * Built once when the class loads and shared by all calls.
	 */
	static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

	/**
	 * 校验必须都通过
	 * @param bean
	 * @return
	 */
	public static <T> T requiredOK(T bean) {
		List<String> errorList = validate(bean);
		if (null != errorList && 0 < errorList.size()) {
			// The violations come from a Set, so which message is thrown when several constraints
			// fail is not fixed.
			throw new BizException(errorList.get(0));
		}
		return bean;
	}

	/**
	 * 校验对象，返回所有校验错误信息
	 * @param bean
	 */
	public static <T> List<String> validate(T bean) {
		List<String> errors = Lists.newArrayList();
		// Bean Validation throws IllegalArgumentException for a null bean.
		Set<ConstraintViolation<T>> constraintViolations = validator.validate(bean);
		Iterator<ConstraintViolation<T>> iter = constraintViolations.iterator();
		while (iter.hasNext()) {
			errors.add(iter.next().getMessage());
		}
		return errors;
	}

}
