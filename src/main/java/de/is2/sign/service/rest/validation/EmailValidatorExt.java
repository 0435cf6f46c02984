/*
 * Validates e-mail strings with its own regex instead of the parent's check. Null or empty values
 * pass, and a quoted display name followed by an address in angle brackets is judged only by that
 * bracketed address.
 */
package de.is2.sign.service.rest.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.internal.constraintvalidators.EmailValidator;

public class EmailValidatorExt extends EmailValidator {

	private Pattern pattern;
	private Pattern quotepattern;
	private static final String noControlsAndSpace = "[^\\n\\t\\r\\v\\f\\s@\"]";
	private static final String noControls = "[^\\n\\t\\r\\v\\f]";

	public EmailValidatorExt() {
		pattern = Pattern.compile("^" + noControlsAndSpace + "+?@" + noControlsAndSpace + "+?\\.+?" + noControlsAndSpace + "+?$",
				Pattern.CASE_INSENSITIVE);
		quotepattern = Pattern.compile("^\"" + noControls + "+?\"@" + noControlsAndSpace + "+?\\.+?" + noControlsAndSpace + "+?$",
				Pattern.CASE_INSENSITIVE);
	}

	@Override
	public boolean isValid(CharSequence value, ConstraintValidatorContext context) {
		if (value == null || value.length() == 0) {
			// empty values count as valid
			return true;
		}

		Matcher m;
		if (value.toString().startsWith("\"")) {
			if (isMailWithPersonal(value)) {
				return isValid(getValueInAngles(value));
			}
			m = quotepattern.matcher(value);
		} else {
			m = pattern.matcher(value);
		}
		return m.matches();
	}

	public static boolean isMailWithPersonal(final CharSequence mail) {
		try {
			if (getValueInAngles(mail).isEmpty() || getValueOutsideAngles(mail).isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getValueOutsideAngles(final CharSequence mail) {
		Matcher m = Pattern.compile("(\\<[^)]+\\>)").matcher(mail);
		if (m.find()) {
			return m.replaceAll("").replaceAll("^\"", "").trim().replaceAll("\"$", "").trim();
		}
		return "";
	}

	public static String getValueInAngles(final CharSequence mail) {
		Matcher m = Pattern.compile("\\<([^)]+)\\>").matcher(mail);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Passes a null context, which the isValid above never reads.
	 */
	public boolean isValid(String value) {
		return isValid(value, null);
	}

}
