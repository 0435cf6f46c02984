/*
 * Answers the start or cancellation of a signing process with the type of client that signs, the
 * triggered notification's ID and the signature field ID.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf den Start oder Abbruch eines Unterschriftsprozesses.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis des Starts eines Unterschriftsprozesses")
public class JSONStartSignProcessResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Typ des Clients, auf dem unterschrieben wird (z.B. pc, smartphone, upad)")
	private String clienttype;

	@DocumentedType("ID der ausgelösten Nachricht")
	private String notificationid;

	/**
	 * May name a field created just for this process rather than one already in the document.
	 */
	@DocumentedType("ID des Unterschriftsfeldes, ggf. neu erzeugt")
	private String signatureid;
}
