package de.is2.sign.service.model.accessor;

/**
 * A requested resource (document, field, signature) of a session could not be found or processed.
 */
public class RessourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only constructor, so every throw has to supply a message and a cause, which may
	 * be null.
	 */
	public RessourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
