package de.is2.sign.extern;

/**
 * Thrown when an extern request has no authenticated extern user or the user is not part of the
 * session.
 */
public class NoExternUserException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is fixed; callers cannot supply their own text.
	 */
	public NoExternUserException() {
		super("No extern user authenticated for this session");
	}
}
