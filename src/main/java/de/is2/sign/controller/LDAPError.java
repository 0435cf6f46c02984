package de.is2.sign.controller;

import lombok.Data;

/**
 * An LDAP error as read by {@link LDAPErrorParser}: the LDAP result code and the server's message.
 */
@Data
public class LDAPError {
	/**
	 * Primitive int, so an error read without a code holds 0.
	 */
	private int errorCode;
	private String message;
}
