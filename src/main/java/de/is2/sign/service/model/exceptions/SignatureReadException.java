package de.is2.sign.service.model.exceptions;

/**
 * Reading the signature fields of a document failed; may carry the message key to report to the
 * caller instead of the generic one.
 */
public class SignatureReadException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Message key for the answer to the client, or null for the generic message. */
	private final String msgIDForReturn;

	/**
	 * Unlike the other exceptions here, no cause is chained: only the message and the optional key
	 * survive.
	 */
	public SignatureReadException(String message, String msgIDForReturn) {
		super(message);
		this.msgIDForReturn = msgIDForReturn;
	}

	public String getMsgIDForReturn() {
		return msgIDForReturn;
	}
}
