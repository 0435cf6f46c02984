/*
 * Checked exception through which the transport adapters report a failed request, optionally
 * carrying a numeric code and the underlying cause.
 */
package de.is2.insign.javapi;

public class InSignTransportException extends Exception {
	private static final long serialVersionUID = 1L;

	public int getCode() {
		return this.code;
	}

	/**
	 * Stays 0 unless a constructor that takes a code is used.
	 */
	private int code = 0;

	public InSignTransportException(String message) {
		super(message);
	}

	public InSignTransportException(int code, String message) {
		super(message);
		this.code = code;
	}


	public InSignTransportException(String message, Throwable cause) {
		super(message, cause);

	}

	public InSignTransportException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;

	}
}
