package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf die Frage, ob ein Nutzer bzw. Gerät Offline-Vorgänge hat.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Verfügt der Nutzer über Offline-Vorgänge?")
public class JSONHasOfflineSessions extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive, so it is always written and reads false until set.
	 */
	@DocumentedType("Gibt es Offline-Vorgänge?")
	private boolean hasOfflineSessions;
}
