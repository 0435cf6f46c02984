/*
 * Checked exception, so callers must catch or declare it. The two-argument constructor keeps the
 * underlying cause for stack traces.
 */
package de.is2.sign.engine;

public class SignEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignEngineException() {
		super();
	}

	public SignEngineException(String message, Exception cause) {
		super(message, cause);
	}

	public SignEngineException(String error) {
		super(error);
	}
}
