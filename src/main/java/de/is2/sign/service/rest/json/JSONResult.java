package de.is2.sign.service.rest.json;

/**
 * Gemeinsame Schnittstelle aller JSON-Antworten mit Fehlercode und Meldung.
 */
public interface JSONResult {

	/** Fehlercode 0=OK */
	Integer getError();

	/**
	 * Boxed, so null is possible and differs from 0, the OK code.
	 */
	void setError(Integer error);

	/** Fehlermeldung falls error!=0 */
	String getMessage();

	void setMessage(String message);
}
