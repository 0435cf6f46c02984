package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Synchronisation eines Offline-Clients: die offline bearbeiteten Sessions und der User, dessen
 * Offline-Sessions zurückgeliefert werden.
 */
@Data
@DocumentedType("Daten zur Synchronisation von Offline-Sessions")
public class JSONOfflineSyncInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("User-ID")
	private String user;

	/**
	 * Keyed by session ID, so there is one entry per session; a repeated ID in the JSON leaves
	 * only one value.
	 */
	@DocumentedType("Offline bearbeitete Sessions nach Session-ID")
	private Map<String, JSONSessionData> sessionList;
}
