package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

/**
 * Abgleich der Offline-Sessions eines Clients: zurückgegeben werden die IDs, die für den User noch
 * offline sind.
 */
@Data
@DocumentedType("Abgleich der Offline-Sessions")
public class JSONOfflineUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("User-ID")
	private String user;

	/**
	 * Jackson reads this abstract Collection type as a list, so duplicate IDs are kept.
	 */
	@DocumentedType("IDs der Offline-Sessions")
	private Collection<String> offlineIDs;
}
