package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Anfrage, das Passwort eines Downloads erneut zu senden.
 */
@Data
@DocumentedType("Angaben zum Download-Empfänger")
public class JSONDownloaderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The download is identified by its session id alone; no document id is given.
	 */
	@DocumentedType("Session-ID des Downloads")
	private String sessionid;
}
