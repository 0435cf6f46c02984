/*
 * Pairs the path of an invalid field with its error message. A list of these makes up
 * JSONValidationErrors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Ein Validierungsfehler eines Feldes.
 */
@Data
@DocumentedType("Validierungsfehler eines Feldes")
public class JSONValidationError implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Pfad des Feldes")
	private String path;

	@DocumentedType("Fehlermeldung")
	private String message;
}
