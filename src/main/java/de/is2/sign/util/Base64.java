package de.is2.sign.util;

/**
 * Base64 encoding (RFC 2045 alphabet) to bytes.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param data
	 *            the bytes to encode; null gives null
	 * @param lineSep
	 *            true to break the output into lines of 76 characters separated by CRLF
	 * @return the encoded bytes (ASCII)
	 */
	public static byte[] encodeToByte(byte[] data, boolean lineSep) {
		if (data == null) {
			return null;
		}
		// The MIME encoder breaks lines after 76 characters with CRLF and adds no separator after
		// the last line.
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
	}
}
