package de.is2.sign.service;

/**
 * Thrown when a finished (abgeschlossen) session is opened again in the signing UI.
 */
public class SessionAbgeschlossenException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes no arguments, so every instance carries the same fixed message.
	 */
	public SessionAbgeschlossenException() {
		super("error.sessionabgeschlossen");
	}
}
