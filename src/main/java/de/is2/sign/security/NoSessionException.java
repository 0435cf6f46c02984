package de.is2.sign.security;

/**
 * No (valid) session was given or found for the request.
 */
public class NoSessionException extends AccessException {

	private static final long serialVersionUID = 1L;

	public NoSessionException() {
		// Every instance carries this one fixed string; the cause is not distinguished further.
		super("error.access.nosession");
	}
}
