package de.is2.sign.service.model;

/**
 * Operating system of the client a session was created from (from its User-Agent); UNBEKANNT when
 * it can't be told. Stored by ordinal, so new values go at the end.
 */
public enum CLIENTPLATFORM {
	/**
	 * Existing constants must keep their positions; UNBEKANNT stays ordinal 0.
	 */
	UNBEKANNT, WINDOWS, MAC, LINUX, ANDROID, IOS
}
