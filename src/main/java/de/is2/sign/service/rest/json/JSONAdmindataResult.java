package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort mit den Konfigurationsdaten der Anwendung für die Admin-Oberfläche.
 *
 * @param <T> Typ der Anwendungsdaten
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Anwendungsdaten für die Administration")
public class JSONAdmindataResult<T> extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * The type parameter is erased at runtime, so Jackson writes appData by its actual class.
	 */
	@DocumentedType("Konfigurationsdaten der Anwendung")
	private T appData;
}
