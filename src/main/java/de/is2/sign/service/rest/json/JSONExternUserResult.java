/*
 * Adds the access data of one external user to the inherited error and message. Fields left null
 * are dropped from the JSON, but the inherited error is still written because it starts at 0.
 * Equality includes the inherited fields.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ergebnis zu einem User der externen Bearbeitung: Zugangsdaten und Link.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Informationen zu einem erzeugten User der externen Bearbeitung")
public class JSONExternUserResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("E-Mail-Adresse des externen Users")
	private String externUser;

	@DocumentedType("Token des externen Users")
	private String token;

	@DocumentedType("Passwort des externen Users. Nur enthalten, wenn weder E-Mail noch SMS versendet werden.")
	private String password;

	@DocumentedType("Link für den Zugang des externen Users. Nur enthalten, wenn weder E-Mail noch SMS versendet werden.")
	private String externAccessLink;

	/**
	 * A wrapper, so null is left out of the JSON while false is written.
	 */
	@DocumentedType("Werden dem externen User E-Mails gesendet?")
	private Boolean sendEmails;

	@DocumentedType("Reihenfolge des Users bei der Bearbeitung in Reihe")
	private Integer orderNumber;

	@DocumentedType("Meldung zur Anzeige für den Benutzer")
	private String usermessage;
}
