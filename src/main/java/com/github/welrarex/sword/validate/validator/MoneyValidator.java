/*
 * Bean Validation check for the Money constraint: a value passes when its toString form has
 * digits, then optionally a point followed by one or two digits and any number of trailing zeros.
 */
package com.github.welrarex.sword.validate.validator;

import com.github.welrarex.sword.validate.constrains.Money;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class MoneyValidator implements ConstraintValidator<Money, Object>, Serializable {

	private static final long serialVersionUID = -5333359654868125L;

    /**
     * "12", "1.5", "1.10" and "1.2300" match; "1.234", ".5", "-1" and "1." do not.
     */
    private String moneyReg = "^\\d+(\\.\\d{1,2}[0]{0,})?$";//表示金额的正则表达式
	private Pattern moneyPattern = Pattern.compile(moneyReg);

	@Override
	public void initialize(Money money) {

	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext constraintValidatorContext) {
		// Null is valid, so the constraint does not require the field to be present.
		if (null == value) {
			return true;
		}
		String val = value.toString();
		String[] arr = val.split("\\.");
		// "1.2.3" splits into three parts and is rejected before the pattern runs.
		if(arr.length > 2) {
			return false;
		}
		return moneyPattern.matcher(val).matches();
	}

	/**
	 * Prints true, because "1.10" matches the amount pattern.
	 */
	public static void main(String[] args) {
		String moneyReg = "^\\d+(\\.\\d{1,2}[0]{0,})?$";//表示金额的正则表达式
		Pattern moneyPattern = Pattern.compile(moneyReg);
		String txt = "1.10";
		System.out.println(moneyPattern.matcher(txt).matches());
	}

}
