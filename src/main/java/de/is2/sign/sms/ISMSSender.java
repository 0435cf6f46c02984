package de.is2.sign.sms;

/**
 * The SMSSender component can be used to route SMS messages.
 */
public interface ISMSSender {

	/**
	 * send sms with given message to the recipient (i.e. to "+01234567890").
	 * @param message text of the SMS message.
	 * @param recipient recipient of the SMS message and normally (not always though) implemented as phone number in international format.
	 */
	void sendSMS(String message, String recipient) throws SmsSendingException;

	/**
	 * to test the configuration, try to initiate a connection via the gateway configured.
	 */
	void checkConnect() throws Exception;
}
