/*
 * Result data for a handover: recipients, delivery types, document details, timestamps and a zip
 * password. It extends JSONBasicResult, so the inherited fields travel with these.
 */
package de.is2.sign.service.rest.json;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates accessors and toString; callSuper = true makes equals and hashCode also compare
 * the JSONBasicResult state.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONAushaendigungResult extends JSONBasicResult {
	private static final long serialVersionUID = 1L;
	@DocumentedType("Gibt an, ob es sich um eine Aushändigung handelt, die beim Abschließen des Vorgangs stattfand.")
	private boolean abschliesen;
	@DocumentedType("Gibt die E-Mail Empfänger der Aushändigung aus.")
	private Collection<String> email = new HashSet<String>();
	@DocumentedType("Gibt die SMS Empfänger der Aushändigung aus.")
	private Collection<String> sms = new HashSet<String>();
	@Deprecated
	@DocumentedType("Gibt die ausgehändigten Dokumente zurück.")
	private Collection<String> docids = new HashSet<String>();
	@DocumentedType("Gibt die Informationen der ausgehändigten Dokumenten zurück.")
	private Collection<JSONDocumentInfo> docInfos = new HashSet<JSONDocumentInfo>();
	@DocumentedType("Gibt zurück, womit ausgehändigt wurde. Ausprägungen sind z.B. E-Mail, Papier, Datei, SMS.")
	private Collection<String> typen = new HashSet<String>();
	@DocumentedType("Zeitpunkt der Aushändigung.")
	private Date timestamp;
	@DocumentedType("Gibt den Zeitpunkt der Bestätigung der Aushändigung an, falls es sich um einen Aushändigungsworkflow mit Bestätigung handelt. (Empfänger Quittiert Erhalt der Dokumente durch Link in Aushändigungsmail)")
	private Date bestaetigtTimestamp;
	@DocumentedType("Gibt Passwort der Zip-Datei zurück.")
	private String zipPassword;

	public JSONAushaendigungResult() {}
}
