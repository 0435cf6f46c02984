package de.is2.sign.engine;

/**
 * The signature or annotation configuration does not fit the document (invalid position or page).
 */
public class SignEngineConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause is chained.
	 */
	public SignEngineConfigException(String message) {
		super(message);
	}
}
