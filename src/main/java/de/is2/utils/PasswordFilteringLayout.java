package de.is2.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j pattern layout that masks the values of password-like fields in the written line:
 * "name=value", "name: value" and JSON "name":"value", where the name contains "password",
 * "passwort" or "passwd" (any case) or ends in "Pw" or "Pass" (as {@code Log.isForbidden} judges
 * field names).
 */
public class PasswordFilteringLayout extends PatternLayout {

	static final String MASK = "*****";

	/**
	 * Group 1 keeps the name and separator. Group 2 is the value, up to a quote, whitespace,
	 * comma, semicolon, ampersand, brace or bracket. For example, "a=1&password=x1" becomes
	 * "a=1&password=*****". Pw and Pass are case-sensitive.
	 */
	private static final Pattern SECRET = Pattern.compile(
			"((?:[\\w.-]*(?i:passw(?:or[dt]|d))[\\w.-]*|[\\w.-]*(?:Pw|Pass))\"?\\s*[=:]\\s*\"?)([^\"\\s,;&}\\]]+)");

	public PasswordFilteringLayout(String pattern) {
		super(pattern);
	}

	@Override
	public String format(LoggingEvent event) {
		return mask(super.format(event));
	}

	static String mask(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = SECRET.matcher(text);
		if (!m.find()) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		do {
			// quoteReplacement stops a "$" or "\" in the kept text from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)) + MASK);
		} while (m.find());
		m.appendTail(sb);
		return sb.toString();
	}
}
