package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Alle lokalisierten Meldungstexte für die Oberfläche, Schlüssel auf Text.
 */
@Data
@DocumentedType("Lokalisierte Meldungstexte")
public class JSONSpringMessages implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One text per message key; a key can occur only once, as map keys are unique.
	 */
	@DocumentedType("Meldungstexte nach Schlüssel")
	private Map<String, String> messages;
}
