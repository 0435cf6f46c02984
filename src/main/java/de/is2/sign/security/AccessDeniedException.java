package de.is2.sign.security;

/**
 * The current user may not access the requested session.
 */
public class AccessDeniedException extends AccessException {

	private static final long serialVersionUID = 1L;

	/**
	 * Always carries the fixed key error.access.denied.
	 */
	public AccessDeniedException() {
		super("error.access.denied");
	}
}
