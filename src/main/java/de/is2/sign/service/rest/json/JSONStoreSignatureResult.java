/*
 * Answers the storing of a signature with the ID under which it was saved, plus the inherited
 * error fields used in equals and hashCode.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf das Speichern einer Unterschrift.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis des Speicherns einer Unterschrift")
public class JSONStoreSignatureResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID der gespeicherten Unterschrift")
	private String signid;
}
