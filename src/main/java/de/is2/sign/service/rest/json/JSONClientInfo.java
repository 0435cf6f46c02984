/*
 * Jackson reads unknown keys without failing and skips them, so clients that send extra properties
 * still deserialize. Fields left null are not written back out.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Angaben über den Client (Browser, App), die beim Speichern, Zurückgeben oder Versenden mitgeschickt
 * werden. Alle Angaben sind optional; unbekannte Angaben werden ignoriert.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DocumentedType("Informationen über den Client")
public class JSONClientInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("User-Agent des Clients")
	private String userAgent;

	@DocumentedType("Plattform des Clients")
	private String clientPlatform;

	@DocumentedType("IP-Adresse des Clients")
	private String ipAddress;

	@DocumentedType("Referer")
	private String referer;

	/**
	 * A nested object; null when the client sends no position, and then omitted from the JSON.
	 */
	@DocumentedType("GPS-Position des Clients")
	private JSONGPSData location;

	/**
	 * Integer wrappers for the sizes, so a missing value stays null instead of becoming 0.
	 */
	@DocumentedType("Breite des Browserfensters")
	private Integer browserWidth;

	@DocumentedType("Höhe des Browserfensters")
	private Integer browserHeight;

	@DocumentedType("Breite des Bildschirms")
	private Integer screenWidth;

	@DocumentedType("Höhe des Bildschirms")
	private Integer screenHeight;
}
