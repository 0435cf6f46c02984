/*
 * Reports the processing progress of a document as a percentage.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Fortschritt der Verarbeitung eines Dokuments.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Fortschritt der Verarbeitung eines Dokuments")
public class JSONProgressResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive double, so it is always written and defaults to 0 when unset.
	 */
	@DocumentedType("Fortschritt in Prozent")
	private double progressprecent;
}
