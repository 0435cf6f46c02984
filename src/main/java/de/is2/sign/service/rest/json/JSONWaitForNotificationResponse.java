/*
 * Answer to a wait-for-notification call, adding the session ID, a transaction number and the
 * notification that triggered it to the fields of the basic result. With callSuper, equals and
 * hashCode also compare the inherited fields.
 */
package de.is2.sign.service.rest.json;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
public class JSONWaitForNotificationResponse extends JSONBasicResult {
	private static final long serialVersionUID = 1L;

	@NotNull
	@DocumentedType("Session-ID")
	private String sessionid;
	
	@DocumentedType("Transaktionsnummer")
	private String transaktionsnummer;
	
	/**
	 * Holds the whole notification object and has no constraint, so it may be null.
	 */
	@DocumentedType("Nachrichten-ID der Nachricht, die den Aufruf ausgeloest hat")
	private JSONClientNotification notification;

	public String getSessionid() {
		return sessionid;
	}

	public String getTransaktionsnummer() {
		return transaktionsnummer;
	}

	public JSONClientNotification getNotification() {
		return notification;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setTransaktionsnummer(String transaktionsnummer) {
		this.transaktionsnummer = transaktionsnummer;
	}

	public void setNotification(JSONClientNotification notification) {
		this.notification = notification;
	}

}
