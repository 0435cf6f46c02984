/*
 * Maps the local hotspot service's status reply into a result that also carries the inherited
 * error fields. Unknown properties in the incoming JSON are ignored, so extra fields from the
 * service do not break deserialization, and null fields are omitted when the object is written
 * back out.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort des lokalen Hotspot-Dienstes (Embedded-Version), die unverändert an die Webapp
 * weitergegeben wird. error ist der Ordinalwert von InSignHotspotService.HotspotErrorCode.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DocumentedType("Status des WLAN-Hotspots")
public class JSONHotspotResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Status des Hotspots, Name aus InSignHotspotService.HotspotStatus")
	private String status;

	@DocumentedType("Name (SSID) des Hotspots")
	private String ssid;

	@DocumentedType("Passwort des Hotspots")
	private String password;

	@DocumentedType("Präfix für Pairing-Codes dieses Rechners")
	private String prefix;

	/**
	 * Boxed, so a reply without this flag leaves it null and it is not serialized, instead of
	 * turning into false.
	 */
	@DocumentedType("Ist WiFi-Direct statt Hotspot aktiv?")
	private Boolean wifiDirectMode;

	@DocumentedType("Anzahl verbundener Geräte")
	private Integer peersCount;
}
