package de.is2.sign.service.rest.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Ein String mit einer oder mehreren E-Mail-Adressen, getrennt durch Komma oder Semikolon.
 * Leere Werte gelten als gültig.
 */
@Documented
@Constraint(validatedBy = EmailListValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface EmailList {

	// A bare key without braces, so Bean Validation reports it literally; turning it into text is
	// left to the caller.
	String message() default "email.list.error.msg";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
