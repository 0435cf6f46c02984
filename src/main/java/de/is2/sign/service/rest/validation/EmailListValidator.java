package de.is2.sign.service.rest.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Prüft jede Adresse einer durch Komma oder Semikolon getrennten Liste mit EmailValidatorExt.
 * Null, leere Werte und leere Listeneinträge gelten als gültig; "a@x.de; b@y.de" ist gültig,
 * "a@x.de, b" nicht.
 */
public class EmailListValidator implements ConstraintValidator<EmailList, String> {

	private static final String SEPARATOR = "[,;]";

	private final EmailValidatorExt emailValidator = new EmailValidatorExt();

	@Override
	public void initialize(EmailList annotation) {
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		if (value == null) {
			return true;
		}
		for (String mail : value.split(SEPARATOR)) {
			String trimmed = mail.trim();
			if (trimmed.length() > 0 && !emailValidator.isValid(trimmed)) {
				return false;
			}
		}
		return true;
	}
}
