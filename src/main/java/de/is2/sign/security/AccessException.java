package de.is2.sign.security;

/**
 * Access to a session or document is not allowed. The message is a message key (e.g.
 * {@code error.access.expired}) that the exception handlers of {@code InSignBaseService} translate
 * and answer with status 599.
 */
public class AccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so voters can throw it without declaring it.
	 */
	public AccessException(String messageKey) {
		super(messageKey);
	}
}
