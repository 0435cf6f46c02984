/*
 * Checks PhoneNumberParser with default region DE and E164 output. parser() builds a freshly
 * configured parser for every call, so no state carries over between assertions.
 */
package de.is2.sign.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberParserTest {

	private PhoneNumberParser parser() {
		PhoneNumberParser parser = new PhoneNumberParser();
		parser.setRegiondefault("DE");
		parser.setFormat("E164");
		return parser;
	}

	@Test
	public void localNumberGetsTheDefaultRegion() {
		// The national "0171 1234567" loses its leading 0 and gets +49, while a number already
		// carrying +41 keeps its own country code.
		assertEquals("+491711234567", parser().convert("0171 1234567"));
		assertEquals("+41441234567", parser().convert("+41 44 123 45 67"));
	}

	@Test
	public void invalidNumbersAreRejected() {
		assertTrue(parser().isValid("0171 1234567"));
		// Two digits are too short to be valid.
		assertFalse(parser().isValid("12"));
		assertFalse(parser().isValid("no number"));
	}

	@Test(expected = RuntimeException.class)
	public void unparsableNumberThrows() {
		parser().convert("no number");
	}
}
