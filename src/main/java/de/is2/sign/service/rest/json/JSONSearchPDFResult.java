/*
 * Returns the positions where a text search matched in a PDF, together with the inherited error
 * fields used in equals and hashCode.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Fundstellen einer Textsuche im PDF.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis einer Textsuche im PDF")
public class JSONSearchPDFResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Positionen der Fundstellen")
	private List<JSONPagePosition> positions;
}
