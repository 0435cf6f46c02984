/*
 * Returns the transaction (process) number of a session together with the inherited error fields,
 * which also count in equals and hashCode.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Transaktionsnummer (Vorgangsnummer) einer Session.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Transaktionsnummer einer Session")
public class JSONTransaktionsnummerResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Transaktionsnummer")
	private String transaktionsnummer;
}
