package de.is2.sign.service.model.exceptions;

/**
 * Creating a product of a session failed.
 */
public class ProductStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message-only form; the other constructor keeps the underlying cause.
	 */
	public ProductStoreException(String message) {
		super(message);
	}

	public ProductStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
