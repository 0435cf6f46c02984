/*
 * Checked exception for adapter failures that can carry an integer code.
 */
package de.is2.insign.javapi;

public class InSignAdapterException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Constructors without a code leave this at 0, so 0 means no code was given.
	 */
	private int code = 0;

	public int getCode() {
		return code;
	}

	public InSignAdapterException(String message) {
		super(message);
	}

	public InSignAdapterException(int code, String message) {
		super(message);
		this.code = code;

	}

	public InSignAdapterException(String message, Throwable cause) {
		super(message, cause);
	}

	public InSignAdapterException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;

	}

}
