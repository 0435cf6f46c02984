package de.is2.sign.sms;

/**
 * Guards SMS sending per mobile number against too frequent sending.
 */
public interface ISMSLockedService {

	/**
	 * Counts a sending attempt for the number and tells whether the number is locked.
	 */
	boolean checkifLocked(String mobile) throws SmsSendingException;

	/**
	 * @return true if the last SMS to the number is longer ago than the configured send duration
	 */
	boolean checkLastUsed_OK(String mobile);
}
