/*
 * Returns a user's full name and the session list, which the class comment says is ordered newest
 * change first; whoever fills the list sets that order.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Vorgangsliste, neueste Änderung zuerst.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Liste von Vorgängen")
public class JSONSessionsResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Vollständiger Name des Users")
	private String fullName;

	@DocumentedType("Die Vorgänge")
	private List<JSONSessionInfoResult> sessions;
}
