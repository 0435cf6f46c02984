/*
 * Describes one smartphone paired with a user: its pairing token as ID, display name, phone
 * number, device ID and usage times.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Ein mit dem User gepaartes Smartphone.
 */
@Data
@DocumentedType("Gepaartes Smartphone")
public class JSONPairedMobileResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID (Pairing-Token) des Geräts")
	private String id;

	@DocumentedType("Anzeigename des Geräts")
	private String displayName;

	@DocumentedType("Telefonnummer")
	private String phoneNumber;

	@DocumentedType("Geräte-ID")
	private String deviceID;

	/**
	 * Both timestamps are preformatted strings with the month first, so sorting them as text does
	 * not give chronological order across years.
	 */
	@DocumentedType("Zuletzt verwendet (MM dd, yyyy HH:mm:ss)")
	private String lastUsed;

	@DocumentedType("Erstmals gepaart (MM dd, yyyy HH:mm:ss)")
	private String initalCreation;
}
