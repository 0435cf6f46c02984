/*
 * Checked exception, so every caller that stores a signature must catch or declare it.
 */
package de.is2.sign.service.model.exceptions;

/**
 * Storing a signature failed.
 */
public class SignatureStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureStoreException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause, so its stack trace is reported together with this
	 * one.
	 */
	public SignatureStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
