package de.is2.tag;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes strings for use in JavaScript
 */
public class EscapeJS {

	/**
	 * @return escaped string
	 */
	public static String escapeJS(String value) {
		// A null value returns null rather than an empty string.
		return StringEscapeUtils.escapeEcmaScript(value);
	}

}
