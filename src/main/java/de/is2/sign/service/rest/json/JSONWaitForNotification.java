/*
 * Request from a client that waits for a notification on a session, carrying the session, the
 * client type and optional pairing details. Only sessionid and clienttype carry non-empty
 * constraints; userID, pairingToken and both flags may be left null. Lombok builds equals,
 * hashCode and toString from all six fields.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class JSONWaitForNotification implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;
	
	@DocumentedType("UserID im Pairing Mode")
	private String userID;
	
	@DocumentedType("Pairing Token")
	private String pairingToken;
	
	/**
	 * Free text: no check here limits it to the two values named in its description.
	 */
	@NotEmpty
	@DocumentedType("Type des Clients. smartphone oder pc")
	private String clienttype;
	
	/**
	 * A boxed Boolean has three states, so a flag missing from the request stays null; code that
	 * unboxes it must handle null or it will throw a NullPointerException.
	 */
	@DocumentedType("Smartphoneindikator")
	private Boolean smartphoneregistered;
	
	/**
	 * The same three-state rule as smartphoneregistered applies: null, true or false.
	 */
	@DocumentedType("Wird auf Pairing mit Kundenhandy gewartet")
	private Boolean newDevice;

	public String getSessionid() {
		return sessionid;
	}

	public String getUserID() {
		return userID;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public String getClienttype() {
		return clienttype;
	}

	public Boolean getSmartphoneregistered() {
		return smartphoneregistered;
	}

	public Boolean getNewDevice() {
		return newDevice;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public void setSmartphoneregistered(Boolean smartphoneregistered) {
		this.smartphoneregistered = smartphoneregistered;
	}

	public void setNewDevice(Boolean newDevice) {
		this.newDevice = newDevice;
	}

}
