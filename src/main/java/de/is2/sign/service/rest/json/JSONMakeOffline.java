/*
 * Request body naming a user, the pairing token of the device that will work offline, and the IDs
 * of the sessions to hand over to that device.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

/**
 * Anfrage, Sessions eines Users für ein gepaartes Gerät offline zu stellen.
 */
@Data
@DocumentedType("Sessions offline stellen")
public class JSONMakeOffline implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("User-ID des Besitzers")
	private String user;

	@DocumentedType("Pairing-Token des Geräts, auf dem offline gearbeitet wird")
	private String pairingToken;

	@DocumentedType("IDs der Sessions, die offline gestellt werden")
	private Collection<String> sessionIDList;
}
