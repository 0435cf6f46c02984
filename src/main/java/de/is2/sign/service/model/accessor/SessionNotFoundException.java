package de.is2.sign.service.model.accessor;

/**
 * The session of a request does not exist (any more).
 */
public class SessionNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is fixed, so callers cannot add the session id or any other detail.
	 */
	public SessionNotFoundException() {
		super("Session not found");
	}
}
