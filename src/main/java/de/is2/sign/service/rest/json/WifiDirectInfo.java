/*
 * Maps the Wifi-Direct status returned by the hotspot service at wifidirect/status, with the
 * connected peer as a nested object. Unknown properties are ignored at both levels, so additional
 * fields in the service reply do not break parsing.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Status von Wifi-Direct, wie ihn der Hotspot-Dienst unter wifidirect/status liefert.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@DocumentedType("Status von Wifi-Direct")
public class WifiDirectInfo extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Wifi-Direct kann auf diesem System aktiviert werden")
	private Boolean canBeActivated;

	/**
	 * The three flags are boxed, so a flag missing from the reply reads as null, not false.
	 */
	@DocumentedType("Wifi-Direct ist aktiv")
	private Boolean active;

	@DocumentedType("Ein Gerät ist per Wifi-Direct verbunden")
	private Boolean connected;

	/**
	 * Stays null whenever the reply has no connectedpeer object.
	 */
	@DocumentedType("Das verbundene Gerät")
	private Peer connectedpeer;

	/**
	 * Ein per Wifi-Direct verbundenes Gerät.
	 */
	@Data
	@JsonIgnoreProperties(ignoreUnknown = true)
	@DocumentedType("Per Wifi-Direct verbundenes Gerät")
	public static class Peer implements Serializable {

		private static final long serialVersionUID = 1L;

		@DocumentedType("Wifi-Direct ID des Geräts")
		private String id;

		@DocumentedType("Name des Geräts")
		private String name;
	}
}
