/*
 * Checks that SimpleCrypt encrypts a value with its marker prefix, decrypts it back, and passes
 * unmarked text through as it is. It also checks that a damaged ciphertext is refused with
 * IllegalArgumentException.
 */
package de.is2.sign.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Secret property values (database, mail, SMS, keystore passwords) are read through SimpleCrypt. */
public class SimpleCryptTest {

	@Test
	public void encryptedValueDecryptsAndPlainTextPassesThrough() {
		String encrypted = SimpleCrypt.encrypt("geheim");
		assertTrue(encrypted.startsWith(SimpleCrypt.PREFIX));
		// Two encryptions of the same text differ, so a repeated secret cannot be spotted by
		// comparing the encrypted values.
		assertNotEquals(encrypted, SimpleCrypt.encrypt("geheim"));
		assertEquals("geheim", SimpleCrypt.decrypt(encrypted));
		// Text without the prefix is returned as it is, so a property can hold either a plain or
		// an encrypted value.
		assertEquals("klartext", SimpleCrypt.decrypt("klartext"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void tamperedValueIsRefused() {
		String encrypted = SimpleCrypt.encrypt("geheim");
		// Replaces the last four characters of the encrypted value, so decrypting must fail with
		// IllegalArgumentException instead of returning wrong text.
		SimpleCrypt.decrypt(encrypted.substring(0, encrypted.length() - 4) + "AAAA");
	}
}
