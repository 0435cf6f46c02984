/*
 * Lombok @Data result of an initial check that implements JSONResult: an error code where 0 means
 * OK, an optional message and trace, and a redirect flag.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class JSONInitialCheckResult implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Fehlercode 0=OK")
	@NotNull
	private Integer error;

	@DocumentedType("Fehlermeldung falls error!=0")
	private String message;
	
	@DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
	private String trace;
	
	@DocumentedType("Soll auf die Error-Seite umgeleitet werden?")
	private boolean redirectToErrorPage; 

}
