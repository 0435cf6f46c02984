/*
 * Stand-in for JNA's com.sun.jna.platform.win32.Win32Exception (jna-platform): the error that the
 * empty registry stand-in Advapi32Util throws for every lookup.
 */
package com.sun.jna.platform.win32;

public class Win32Exception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public Win32Exception(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
