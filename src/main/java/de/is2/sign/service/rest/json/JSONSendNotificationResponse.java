package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf das Senden einer Nachricht an einen Client.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis des Sendens einer Nachricht")
public class JSONSendNotificationResponse extends JSONBasicResult {

	/**
	 * Only the inherited fields are carried, and equality rests on them alone.
	 */
	private static final long serialVersionUID = 1L;
}
