/*
 * Holds a shared log4j logger and a process-wide switch that decides whether field names count as
 * password-like.
 */
package de.is2.sign.service;

import org.apache.log4j.Logger;

public final class Log {

	public static Logger jlog = Logger.getLogger("insign");
	private static final Logger exlog = Logger.getLogger("insign-exceptions");
	/**
	 * Filtering is on until setPasswordFilter(false) is called.
	 */
	private static boolean passwordFilter = true;

	public static void setPasswordFilter(boolean filter) {
		passwordFilter = filter;
	}

	static public boolean isForbidden(String... fieldnames) {

		if (!passwordFilter) {
			return false;
		}

		// With no names given, the loop is skipped and the result is false.
		for (String name : fieldnames) {
			// "password" matches in any case, the "Pw" and "Pass" suffixes only case-sensitively.
			if (name.toLowerCase().contains("password") || name.endsWith("Pw") || name.endsWith("Pass")) {
				return true;
			}
		}
		return false;
	}

}
