package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf /configure/session: die Session-ID der neu angelegten Session.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis der Konfiguration einer neuen Session")
public class JSONConfigureDocumentsResult extends JSONSessionResult {

	/**
	 * Adds no fields of its own; everything comes from JSONSessionResult.
	 */
	private static final long serialVersionUID = 1L;
}
