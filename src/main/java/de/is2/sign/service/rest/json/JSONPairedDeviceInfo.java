/*
 * Describes one paired device by name and by whether it signs without the app. Lombok adds a
 * no-argument constructor for JSON binding and an all-arguments constructor taking deviceName,
 * then applos.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ein mit der Session bzw. dem User gepaartes Gerät.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@DocumentedType("Gepaartes Gerät")
public class JSONPairedDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Anzeigename des Geräts")
	private String deviceName;

	@DocumentedType("Wird ohne inSign-App (applos) unterschrieben?")
	private Boolean applos;
}
