package de.is2.sign.service.hash;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Short MD5 based ids, e.g. to name documents in a bundle link.
 */
public final class Md5Creator {

	private Md5Creator() {
	}

	/**
	 * @return the first 8 hex digits (lower case) of the MD5 hash of the UTF-8 bytes of value
	 */
	public static String create8CharMD5Hash(String value) {
		// value must be non-null. Eight hex digits hold only 32 bits, so different values can
		// share an id.
		return DigestUtils.md5Hex(value).substring(0, 8);
	}
}
