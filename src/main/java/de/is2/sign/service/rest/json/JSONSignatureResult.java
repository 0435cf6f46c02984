/*
 * Answers an mTAN signature with the ID of the signature that was created or already existed, plus
 * the inherited error fields.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf eine Unterschrift mit mTAN.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis einer Unterschrift")
public class JSONSignatureResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID der erzeugten oder schon vorhandenen Unterschrift")
	private String signatureid;
}
