/*
 * Declares a runtime-retained Bean Validation constraint for a string of SMS numbers, checked by
 * SMSListValidator, usable on fields, getters, parameters and other annotations.
 */
package de.is2.sign.service.rest.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Ein String mit einer oder mehreren SMS-Telefonnummern.
 */
@Documented
@Constraint(validatedBy = SMSListValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface SMSList {

	String message() default "sms.list.error.msg";

	// groups and payload are members every constraint annotation needs; empty groups means the
	// Default group.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
