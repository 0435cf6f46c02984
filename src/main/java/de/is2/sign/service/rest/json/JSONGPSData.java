/*
 * Position value nested in JSONClientInfo.location. Every field is a Double wrapper, so a value
 * the client does not report stays null and is dropped from the JSON.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * GPS-Position eines Clients (wie die Geolocation-API des Browsers sie liefert).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("GPS-Position")
public class JSONGPSData implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Breitengrad in Grad")
	private Double latitude;

	@DocumentedType("Längengrad in Grad")
	private Double longitude;

	@DocumentedType("Höhe in Metern")
	private Double altitude;

	@DocumentedType("Genauigkeit von Breiten- und Längengrad in Metern")
	private Double accuracy;

	@DocumentedType("Genauigkeit der Höhe in Metern")
	private Double altitudeAccuracy;
}
