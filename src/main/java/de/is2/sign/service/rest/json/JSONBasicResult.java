/*
 * Lombok generates the accessors; subclasses add their own fields on top of error, message and
 * trace.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Einfachste JSON-Antwort: Fehlercode, Meldung und ggf. Stack Trace. Basis der meisten Antworten.
 */
@Data
@DocumentedType("Ergebnis eines Aufrufs mit Fehlercode und Meldung")
public class JSONBasicResult implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Fehlercode 0=OK")
	@NotNull
	private Integer error = 0;

	@DocumentedType("Fehlermeldung falls error!=0")
	private String message;

	@DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
	private String trace;
}
