package de.is2.sign.service.model.exceptions;

/**
 * Storing or reading a document of a session failed.
 */
public class DocumentStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message-only form, for failures not caused by another exception.
	 */
	public DocumentStoreException(String message) {
		super(message);
	}

	public DocumentStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
