package de.is2.sign.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secret property values (passwords) so they are not stored in clear text, and decrypts
 * them when they are read. An encrypted value is {@value #PREFIX} followed by the Base64 of a random
 * IV and the AES/GCM cipher text; any other value is clear text and is returned unchanged by
 * {@link #decrypt(String)}.
 * <p>
 * The key is derived from the environment variable or system property {@value #KEY_PROPERTY} when
 * set, else from a built-in pass phrase: it keeps passwords out of plain sight in the configuration,
 * it does not protect them from anyone who can read the program.
 */
public final class SimpleCrypt {

	public static final String PREFIX = "encrypted:";
	public static final String KEY_PROPERTY = "INSIGN_SIMPLECRYPT_KEY";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * A new random 12-byte IV per call, so encrypting the same password twice gives two different
	 * strings, and both decrypt.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private SimpleCrypt() {
	}

	/**
	 * @return the encrypted value, or null for null
	 */
	public static String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Layout is IV, then cipher text with GCM's 16-byte tag at its end; decrypt splits at
			// IV_LENGTH. A 5-byte password gives 12 + 5 + 16 = 33 bytes, 44 Base64 characters.
			byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			return PREFIX + Base64.getEncoder().encodeToString(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * @return the clear text of a value made by {@link #encrypt(String)}; any other value (also null)
	 *         unchanged
	 * @throws IllegalArgumentException
	 *             when an encrypted value cannot be decrypted (damaged, or made with another key)
	 */
	public static String decrypt(String value) {
		if (value == null || !value.startsWith(PREFIX)) {
			return value;
		}
		try {
			// Trim lets a value pasted with surrounding blanks still decode. A bad Base64 text
			// throws IllegalArgumentException, which the catch below rewraps.
			byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()).trim());
			// Needs at least one byte after the IV; a value too short to hold the tag fails later
			// in doFinal.
			if (data.length <= IV_LENGTH) {
				throw new IllegalArgumentException("Encrypted value too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// the value itself is not put into the message, it may be a password
			throw new IllegalArgumentException("Cannot decrypt an encrypted property value", e);
		}
	}

	/**
	 * Read again on every call, so changing the variable or property leaves values encrypted
	 * before unreadable. An empty environment variable counts as unset and falls back to the
	 * system property.
	 */
	private static SecretKeySpec key() throws GeneralSecurityException {
		String phrase = System.getenv(KEY_PROPERTY);
		if (phrase == null || phrase.isEmpty()) {
			phrase = System.getProperty(KEY_PROPERTY, "de.is2.sign.security.SimpleCrypt");
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
		// Only the first 16 of the 32 hash bytes are used, giving an AES-128 key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
