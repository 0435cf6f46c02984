/*
 * Checked exception for a failed SMS send; constructors taking a Message put its toString into the
 * text, which leaves out the body, so a password or TAN never lands there.
 */
package de.is2.sign.sms;

/**
 * Thrown when an SMS can't be sent.
 */
public class SmsSendingException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmsSendingException(String message) {
		super(message);
	}

	public SmsSendingException(String message, Throwable cause) {
		super(message, cause);
	}

	public SmsSendingException(Message sms) {
		super("Sending failed: " + sms);
	}

	public SmsSendingException(Message sms, Throwable cause) {
		super("Sending failed: " + sms, cause);
	}
}
