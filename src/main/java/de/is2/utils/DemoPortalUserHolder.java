package de.is2.utils;

import org.springframework.security.core.token.SecureRandomFactoryBean;

/**
 * 
 * Holds the DemoPortal User Credentials
 *
 */
public class DemoPortalUserHolder {

	/**
	 * The Password of the demo portal controller user
	 */
	private static String demoPortalControllerPassword = null;
	
	/**
	 * The Username of the demo portal controller user
	 */
	private static String demoPortalControllerUserName = null;
	
	/**
	 * Creates a password unique for this server instance
	 * @return {@link String} the password as string
	 */
	public static final String getDemoPortalControllerPassword() {
		// Created on first use and then kept for the life of the class, so the password stays the
		// same until restart.
		if (demoPortalControllerPassword == null) {			
			demoPortalControllerPassword = "demoPortalControllerUserPassword_" + makeID();
		}
		return demoPortalControllerPassword;
	}

	
	/**
	 * Creates the unique id for names and passwords.
	 * @return unique {@link String} from 1234567890abcdefghijklmnopqrstuvxyzABCDEFGHIJKLMNOPQRSTUVXYZ
	 */
	private static String makeID() {
		String charset = "1234567890abcdefghijklmnopqrstuvxyzABCDEFGHIJKLMNOPQRSTUVXYZ";
		// Each of the 100 random bytes gives one character, so an ID is 100 characters long.
		byte[] buf = new byte[100];
		try {
			new SecureRandomFactoryBean().getObject().nextBytes(buf);
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < buf.length; i++) {
				// The byte's absolute value modulo the charset length picks a character from
				// charset.
				out.append(charset.charAt(Math.abs(buf[i]) % charset.length()));
			}

			String result = out.toString();
			return result;
		} catch (Exception e) {
			// Any failure of the random source reaches the caller as an unchecked exception.
			throw new RuntimeException("unable to create mtan.", e);
		}
	}

	/**
	 * Getter for the demo portal controller user name
	 * @return {@link String} the user name
	 */
	public static String getDemoPortalControllerUsername() {
		if (demoPortalControllerUserName == null) {
			// Built once on first use, like the password, with its own separate random ID.
			demoPortalControllerUserName = "demoPortalControllerUserName_" + makeID();
		}
		return demoPortalControllerUserName;
	}

}
