/*
 * Status of one external user; fields left null are omitted from the JSON.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Stand eines Users der externen Bearbeitung einer Session.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Informationen zu einem User der externen Bearbeitung")
public class JSONExternUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("E-Mail-Adresse bzw. Mobilnummer des externen Users")
	private String externUser;

	/**
	 * Null when no order is set, and then absent from the JSON rather than written as 0.
	 */
	@DocumentedType("Reihenfolge des Users bei der Bearbeitung in Reihe")
	private Integer orderNumber;

	/**
	 * Boolean wrapper with three states: true, false, or null for not reported.
	 */
	@DocumentedType("Hat der User seine Bearbeitung abgeschlossen?")
	private Boolean vorgangfertig;
}
