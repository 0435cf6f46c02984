package de.is2.sign.service.rest.json;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ergebnis mit frei belegbaren Werten, z.B. für Long-Polling (Schlüssel des Ereignisses und Wert).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Ergebnis mit beliebigen Werten")
public class JSONGenericResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Values are arbitrary objects, so each must be writable by Jackson; a null map is omitted
	 * entirely.
	 */
	@DocumentedType("Ergebniswerte nach Schlüssel")
	private Map<String, Object> result;
}
