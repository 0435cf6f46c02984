/*
 * Short description of one exported offline session, with its ID, display name and export time.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Kurzinfo zu einer offline exportierten Session (JSONOfflineSessionInfo.json im Offline-Paket).
 */
@Data
@DocumentedType("Informationen zu einer Offline-Session")
public class JSONOfflineSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Session-ID")
	private String sessionid;

	@DocumentedType("Anzeigename der Session")
	private String displayname;

	/**
	 * Kept as a formatted string rather than a Date, so readers must parse the pattern shown
	 * themselves.
	 */
	@DocumentedType("Zeitpunkt des Exports (yyyy/MM/dd HH:mm:ss)")
	private String modified;
}
