/*
 * Summarizes a session by the handovers performed, the documents handed over and the documents
 * completed. Each is a collection that stays null when unset.
 */
package de.is2.sign.service.rest.json;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Zusammenfassung einer Session: Aushändigungen und abgeschlossene Dokumente.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Zusammenfassung einer Session")
public class JSONSummaryResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds JSONDelivery entries, while the other two collections hold JSONDocumentInfo.
	 */
	@DocumentedType("Durchgeführte Aushändigungen")
	private Collection<JSONDelivery> ausgehaendigt;

	@DocumentedType("Ausgehändigte Dokumente")
	private Collection<JSONDocumentInfo> documentsAusgehaendigt;

	@DocumentedType("Abgeschlossene Dokumente")
	private Collection<JSONDocumentInfo> documentsAbgeschlossen;
}
