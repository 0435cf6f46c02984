/*
 * Response with the ID photo PDF of a session and two flags. The PDF comes Base64-encoded in
 * document and is left out when null, while hasAllImages and sessionCompleted are primitives and
 * are always sent, false included.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ausweisfotos (GWG-Dokument) einer Session.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Informationen über die Ausweisfotos (GWG) einer Session")
public class JSONGWGInfo extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("PDF mit den Ausweisfotos, Base64-kodiert. Null, wenn keine Fotos vorhanden sind.")
	private String document;

	@DocumentedType("Sind alle Ausweisfotos vorhanden?")
	private boolean hasAllImages;

	@DocumentedType("Ist die Session abgeschlossen?")
	private boolean sessionCompleted;
}
