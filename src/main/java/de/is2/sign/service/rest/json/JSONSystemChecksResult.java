/*
 * Lists the available system checks.
 */
package de.is2.sign.service.rest.json;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Liste der verfügbaren Systemchecks.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Verfügbare Systemchecks")
public class JSONSystemChecksResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so callers can add items without a null check, and an empty result
	 * serializes as [] unless a setter replaces the list.
	 */
	@DocumentedType("Die Systemchecks")
	private List<JSONSystemCheckItemInfo> checkitems = new ArrayList<JSONSystemCheckItemInfo>();
}
