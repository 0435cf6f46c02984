package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf Aufrufe, die eine Session laden, importieren oder ändern.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis mit der Session-ID der betroffenen Session")
public class JSONSessionResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * The only field added to the inherited ones; it stays null when no session was set.
	 */
	@DocumentedType("Session-ID der Session")
	private String sessionid;
}
