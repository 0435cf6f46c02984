/*
 * Validates strings under the SMSList constraint, and isValid returns true for any value, null
 * included.
 */
package de.is2.sign.service.rest.validation;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SMSListValidator implements ConstraintValidator<SMSList, String> {

	/**
	 * Requires a leading 0 or +, then a non-zero digit, then at least one more digit, as in +491.
	 */
	final String s_strRegex = "[0+][1-9][0-9]+";
	final Pattern s_oPattern = Pattern.compile(s_strRegex);

	@Override
	public void initialize(SMSList annotation) {
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		return true;
	}

}
