/*
 * Stand-in for JNA's com.sun.jna.platform.win32.Advapi32Util (jna-platform), whose registry calls
 * fail to load off Windows. It is an empty registry: it holds none of the program's keys, so every
 * lookup throws Win32Exception (ERROR_FILE_NOT_FOUND) and InSignEmbeddedUtil uses its defaults
 * (ports 8449 web, 8448 admin, 8447 hotspot, 8450 callback; no installer version).
 */
package com.sun.jna.platform.win32;

public final class Advapi32Util {

	/** Windows error code for a key or value that does not exist. */
	public static final int ERROR_FILE_NOT_FOUND = 2;

	private Advapi32Util() {
	}

	public static int registryGetIntValue(WinReg.HKEY root, String key, String value) {
		throw notFound(root, key, value);
	}

	public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {
		throw notFound(root, key, value);
	}

	private static Win32Exception notFound(WinReg.HKEY root, String key, String value) {
		return new Win32Exception(ERROR_FILE_NOT_FOUND, root + "\\" + key + "\\" + value + " not found (no Windows registry)");
	}
}
