package de.is2.sign.service.rest.json;

/**
 * Ergebnis einer Systemprüfung, vom besten zum schlechtesten.
 */
@DocumentedType("Status einer Systemprüfung")
public enum CheckStatus {
	/**
	 * Keep this order: ordinal() and compareTo() follow the declaration, with OK as 0.
	 */
	@DocumentedType("Prüfung erfolgreich")
	OK,
	@DocumentedType("Prüfung mit Warnung")
	WARN,
	@DocumentedType("Prüfung fehlgeschlagen")
	FAIL
}
