/*
 * Answers an mTAN dispatch with the moment the mTAN expires, as epoch milliseconds in a boxed Long
 * that may be null.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf den Versand einer mTAN.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis des mTAN-Versands")
public class JSONSendMtanResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Gültigkeitsende der mTAN (Millisekunden seit 1970)")
	private Long validuntil;
}
