/*
 * Collects all validation errors of one request.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Alle Validierungsfehler einer Anfrage.
 */
@Data
@DocumentedType("Validierungsfehler einer Anfrage")
public class JSONValidationErrors implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialized empty, so a request without errors serializes as an empty list rather than null.
	 */
	@DocumentedType("Die Fehler")
	private List<JSONValidationError> errors = new ArrayList<JSONValidationError>();
}
