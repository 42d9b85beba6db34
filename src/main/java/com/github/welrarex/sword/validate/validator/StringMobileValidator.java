/*
 * Bean Validation check for the Mobile constraint on String fields; Utils.isChinaPhoneLegal
 * decides whether the number's format is accepted.
 */
package com.github.welrarex.sword.validate.validator;

import com.github.welrarex.sword.util.Utils;
import com.github.welrarex.sword.validate.constrains.Mobile;

import java.io.Serializable;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 类描述：手机号码不允许输入为别的字符串类型
 */
public class StringMobileValidator implements ConstraintValidator<Mobile, String>, Serializable {

	private static final long serialVersionUID = 6501339700570253450L;

	@Override
	public void initialize(Mobile mobile) {

	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
		// Null passes, so a missing number is allowed unless another constraint such as NotNull
		// forbids it.
		if (null == value) {
			return true;
		}
		return Utils.isChinaPhoneLegal(value);
	}
}
