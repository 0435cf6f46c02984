/*
 * Produces random identifiers and passwords from a SecureRandom obtained through an injected
 * factory bean. The password alphabet and length come from configuration. Random bytes become text
 * in one of three ways: unpadded hex followed by a random UUID, characters from a fixed lowercase
 * alphanumeric alphabet, or characters from the configured charset. Any failure is logged and
 * rethrown as a RuntimeException.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;

import java.security.SecureRandom;
import java.util.UUID;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
@Data
public class AppIDGenerator {

	@Autowired
	private SecureRandomFactoryBean secureRandomFactoryBean;

	@Value("${password.charset}")
	private String charset;

	@Value("${password.length}")
	private int length;

	public String createID256() {
		byte[] buf = new byte[64];
		return createID(buf);
	}

	public String createID64() {
		byte[] buf = new byte[8];
		return createID(buf);
	}

	public String createID(byte[] buf) {
		if (buf == null)
			return null;

		try {
			SecureRandom rand = getSecureRandomFactoryBean().getObject();
			rand.nextBytes(buf);

			StringBuffer out = new StringBuffer();

			for (byte element : buf) {
				// Bytes below 0x10 give a single hex digit with no padding, so 0x0a becomes "a".
				// The hex part's length therefore varies: 8 bytes give 8 to 16 digits.
				out.append(Integer.toHexString(0xFF & element));
			}

			out.append("-");
			out.append(UUID.randomUUID().toString());

			return out.toString();
		} catch (Exception e) {
			Log.jlog.error(e);
			throw new RuntimeException("unable to create secure-random appid", e);
		}
	}

	public String createTechID(int bytes) {
		byte[] buf = new byte[bytes];

		try {
			SecureRandom rand = getSecureRandomFactoryBean().getObject();
			rand.nextBytes(buf);

			StringBuffer out = new StringBuffer();

			String alphabet = "1234567890abcdefghijklmnopqrstuvwxyz";
			for (byte element : buf) {
				// The byte is widened to int, so Math.abs gives a value from 0 to 128. Modulo 36
				// then picks a character: -37 gives 37 % 36 = 1, which is "2".
				out.append(alphabet.charAt(Math.abs(element) % alphabet.length()));
			}

			return out.toString();
		} catch (Exception e) {
			Log.jlog.error(e);
			throw new RuntimeException("unable to create secure-random appid", e);
		}
	}

	public String generatePw() {

		byte[] buf = new byte[length];

		try {
			SecureRandom rand = getSecureRandomFactoryBean().getObject();
			rand.nextBytes(buf);

			StringBuffer out = new StringBuffer();

			for (byte element : buf) {
				// Works the same way with the configured charset: with a 10-character charset, a
				// byte of 25 picks index 5.
				out.append(charset.charAt(Math.abs(element) % charset.length()));
			}

			return out.toString();
		} catch (Exception e) {
			Log.jlog.error(e);
			throw new RuntimeException("unable to create new Password", e);
		}
	}
}
