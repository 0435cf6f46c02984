/*
 * Serializable value object holding the data tied to an external token: session, user, recipient,
 * password and three flags. Lombok's Value makes the fields private and final with getters,
 * equals, hashCode and toString, while NonFinal keeps the class open to subclassing.
 * ConstructorProperties names the arguments in order so bean-aware deserializers can bind
 * properties to the constructor.
 */
package de.is2.sign.service.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ExternTokenData implements Serializable {

	private static final long serialVersionUID = 1L;

	String sessionid;
	String userid;
	String recipient;
	String password;
	/**
	 * These two Boolean wrappers may be null, unlike the primitive syncEdit.
	 */
	Boolean singleSignOnEnabled;
	Boolean tokenused;
	boolean syncEdit;

	@ConstructorProperties({"sessionid", "userid", "recipient", "password", "singleSignOnEnabled", "tokenused",
			"syncEdit"})
	public ExternTokenData(String sessionid, String userid, String recipient, String password,
			Boolean singleSignOnEnabled, Boolean tokenused, boolean syncEdit) {
		this.sessionid = sessionid;
		this.userid = userid;
		this.recipient = recipient;
		this.password = password;
		this.singleSignOnEnabled = singleSignOnEnabled;
		this.tokenused = tokenused;
		this.syncEdit = syncEdit;
	}

}
