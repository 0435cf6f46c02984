package de.is2.sign.security;

/**
 * The requested document does not exist in the session.
 */
public class NoDocumentException extends AccessException {

	private static final long serialVersionUID = 1L;

	public NoDocumentException() {
		// Every instance carries this one fixed string; nothing about the document is kept.
		super("error.access.nodocument");
	}
}
