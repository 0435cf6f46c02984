/*
 * Answers the start of a photo process with the type of client that takes the photo and the ID of
 * the notification it triggered.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf den Start eines Fotoprozesses.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis des Starts eines Fotoprozesses")
public class JSONStartFotoProcessResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Typ des Clients, der das Foto aufnimmt (z.B. smartphone, smartphonekunde)")
	private String clienttype;

	@DocumentedType("ID der ausgelösten Nachricht")
	private String notificationid;
}
