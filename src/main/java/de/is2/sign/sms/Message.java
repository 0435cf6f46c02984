package de.is2.sign.sms;

import lombok.Data;
import lombok.ToString;

/**
 * An SMS to send through a gateway. The body is left out of toString, as it may carry a password
 * or TAN and messages are logged.
 */
@Data
@ToString(exclude = "body")
public class Message {
	/**
	 * Sender and recipient still appear in toString; only the body is left out.
	 */
	private String sender;
	private String recipient;
	private String body;
}
