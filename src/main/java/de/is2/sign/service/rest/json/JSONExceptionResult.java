package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort, die statt des regulären Ergebnisses gesendet wird, wenn ein Aufruf mit einer Exception
 * endet (Fehlercode, Meldung ohne HTML und Meldung der Exception als trace).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Fehlerergebnis eines Aufrufs")
public class JSONExceptionResult extends JSONBasicResult {

	/**
	 * Adds no fields of its own; with callSuper set, equals and hashCode rest on the inherited
	 * state alone.
	 */
	private static final long serialVersionUID = 1L;
}
