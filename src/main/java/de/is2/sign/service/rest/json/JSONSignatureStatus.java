/*
 * Counts total and completed signatures, both overall and for required ones only, for a session,
 * role or signer.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Anzahl nötiger und geleisteter Unterschriften (für Session, Rolle oder Unterzeichner).
 */
@Data
@DocumentedType("Stand der Unterschriften")
public class JSONSignatureStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * For example, 4 fields of which 1 is optional, with 2 required ones signed, give
	 * numSignatures 4, numSignaturesNeeded 3 and numSignaturesNeededDone 2.
	 */
	@DocumentedType("Anzahl aller Unterschriften (inkl. optionalen)")
	private Integer numSignatures;

	@DocumentedType("Anzahl der geleisteten Unterschriften")
	private Integer numSignaturesDone;

	@DocumentedType("Anzahl der Pflicht-Unterschriften")
	private Integer numSignaturesNeeded;

	@DocumentedType("Anzahl der geleisteten Pflicht-Unterschriften")
	private Integer numSignaturesNeededDone;
}
