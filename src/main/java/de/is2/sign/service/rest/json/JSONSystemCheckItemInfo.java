/*
 * Describes one available system check by ID, display name and a single parameter string.
 * JSONSystemChecksResult lists these.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Beschreibung eines einzelnen Systemchecks.
 */
@Data
@DocumentedType("Beschreibung eines Systemchecks")
public class JSONSystemCheckItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID des Checks")
	private String id;

	@DocumentedType("Anzeigename des Checks")
	private String displayName;

	@DocumentedType("Parameter des Checks")
	private String param;
}
