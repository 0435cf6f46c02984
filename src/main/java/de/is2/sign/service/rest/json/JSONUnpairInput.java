/*
 * Carries the input for ending a device pairing: the token and user ID the device received at
 * pairing, plus a session ID. No field has a constraint, so any of them may be null and all
 * checking is left to the code that handles it. Lombok builds equals, hashCode and toString from
 * all three fields.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class JSONUnpairInput implements Serializable {
	/**
	 * The serial version is constant, so it must be raised by hand if a field change should break
	 * compatibility.
	 */
	private static final long serialVersionUID = 1L;

	@DocumentedType("Pairing Token bzw. MobileID welches das Gerät beim Pairing erhalten hat.")
	private String pairingToken;
	
	@DocumentedType("UserID welches das Gerät beim Pairing erhalten hat.")
	private String userID;
	
	@DocumentedType("Session ID")
	private String sessionid;

	public String getPairingToken() {
		return pairingToken;
	}

	public String getUserID() {
		return userID;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
}
