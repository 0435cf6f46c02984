/*
 * Declares a single yes-or-no license check for a named feature.
 */
package de.is2;

public interface LicenseHandler {

	/**
	 * Message code passes "lang_" plus a language code to gate languages.
	 */
	boolean isFeatureLicensed(String string);
}
