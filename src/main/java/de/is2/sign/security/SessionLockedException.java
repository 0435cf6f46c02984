package de.is2.sign.security;

/**
 * The session is in use by another login of the same extern user.
 */
public class SessionLockedException extends AccessException {

	private static final long serialVersionUID = 1L;

	public SessionLockedException() {
		// Every instance carries the same message key and no detail of the session or user.
		super("error.access.locked");
	}
}
