/*
 * Adds two settings to the inherited registration fields; with callSuper, equals, hashCode and
 * toString also cover the superclass fields.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Antwort auf die Registrierung eines Applos-Clients: die Registrierungsdaten und die Einstellungen
 * der Session.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Einstellungen für den Applos-Client")
public class JSONApplosSettings extends JSONWaitForNotificationResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * The field name is also the JSON key, so renaming it, spelling included, changes the API.
	 */
	@DocumentedType("Text, der vor dem Unterschreiben bestätigt werden muss")
	private String needToAcceeptToSignText;

	@DocumentedType("Muss vor dem Unterschreiben ein Text bestätigt werden?")
	private Boolean needToAcceeptToSignTextActive;
}
