/*
 * Implements ISMSSender without any network traffic: sendSMS only logs the body and recipient at
 * warn level, and checkConnect always succeeds after logging.
 */
package de.is2.sign.sms;

import de.is2.sign.service.Log;

import org.springframework.stereotype.Component;

@Component
public class SmsToLogGateway implements ISMSSender
{
	@Override
	public void sendSMS(String body, String recipient)
			throws SmsSendingException
	{
		Log.jlog.warn("sending sms message " + body + " to " + recipient);
	}

	@Override
	public void checkConnect()
			throws Exception
	{
		Log.jlog.warn("testing sms gateway. dummy.");
	}
}
