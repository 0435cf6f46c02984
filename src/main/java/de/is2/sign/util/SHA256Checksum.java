package de.is2.sign.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * SHA-256 checksums as lower-case hex strings.
 */
public final class SHA256Checksum {

	private SHA256Checksum() {
	}

	/**
	 * @return the checksum of the UTF-8 bytes of the text
	 */
	public static String createChecksum(String text) throws NoSuchAlgorithmException {
		// Every Java platform must support SHA-256, so the declared exception is not expected at
		// run time.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// A null text throws NullPointerException. The result always has 64 hex characters.
		return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reads the stream to its end and closes it.
	 *
	 * @return the checksum of the stream's bytes
	 */
	public static String getChecksum(InputStream in) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
		return Hex.encodeHexString(digest.digest());
	}
}
