/*
 * Stand-in for JNA's com.sun.jna.platform.win32.WinReg (jna-platform): the registry root keys that
 * the empty registry stand-in Advapi32Util accepts.
 */
package com.sun.jna.platform.win32;

public interface WinReg {

	HKEY HKEY_LOCAL_MACHINE = new HKEY("HKEY_LOCAL_MACHINE");

	/** A registry root key, known by its name. */
	final class HKEY {

		private final String name;

		public HKEY(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
