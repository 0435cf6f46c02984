/*
 * Checks that EmailListValidator accepts a list whose addresses are split by semicolons or commas
 * and are each valid, accepts the empty string, and rejects the list once any entry is not an
 * address.
 */
package de.is2.sign.service.rest.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Recipient lists of mails are validated address by address. */
public class EmailListValidatorTest {

	private final EmailListValidator validator = new EmailListValidator();

	@Test
	public void everyAddressOfTheListMustBeValid() {
		assertTrue(validator.isValid("a@example.de; b@example.org,c@example.com", null));
		assertTrue(validator.isValid("", null));
		assertFalse(validator.isValid("a@example.de, kein-empfaenger", null));
	}
}
