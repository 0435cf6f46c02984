/*
 * Serializable result that carries a session's annotated documents, display names, key, TAN,
 * versions and an error block; @Data generates the accessors, equals, hashCode and toString, and
 * the class can be used wherever a JSONResult is expected.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@Data
public class JSONSessionData implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType(value = "Liste der Dokumente mit den Annotationen")
	private Collection<JSONDocumentData> documents;

	@DocumentedType(value = "Anzeigename der Session")
	private String displayname;

	@DocumentedType(value = "Anzeigename des Kunden")
	private String displaycustomer;

	@DocumentedType(value = "Modified Timestamp aus Offline Vorgängen")
	private String modifiedTimestamp;

	@DocumentedType(value = "RSA public key")
	private String publickey;

	@DocumentedType(value = "Transaktionsnummer")
	private String tan;

	@DocumentedType(value = "Ganzer Name des Beraters")
	private String fullName;

	@DocumentedType(value = "Datenbank Version")
	private String dbVersion;

	@DocumentedType(value = "Anwendungs Version")
	private String version;

	/**
	 * Because this is a primitive boolean, an unset flag serializes as false, never null.
	 */
	@DocumentedType(value = "Wurden die Dokumente bereits ausgehändigt")
	private boolean ausgehaendigtOriginal;

	@DocumentedType(value = "Modus für die Versendung")
	private String mailMode;

	/**
	 * This is an Integer rather than an int, so a result whose code was never set carries null,
	 * which is distinct from 0.
	 */
	@DocumentedType(value = "Fehlercode 0=OK")
	private Integer error;

	@DocumentedType(value = "Fehlermeldung falls error!=0")
	private String message;

	@DocumentedType(value = "Stack Trace falls Exceptions aufgetreten sind")
	private String trace;

	@DocumentedType(value = "Abfrage des Datenschutzes")
	private boolean dsgvoAbfrage;

	@DocumentedType(value = "Abfrage des Datenschutzes")
	private String needToAcceeptToSignText;

}
