/*
 * Short information about one document. Fields left null are dropped from the JSON, so a caller
 * can fill in only what it knows.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Kurzinformation zu einem Dokument einer Session, z.B. in Aushändigungen.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Informationen zu einem Dokument")
public class JSONDocumentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Dokumenten-ID")
	private String id;

	@DocumentedType("Anzeigename des Dokuments")
	private String displayname;

	/**
	 * An Integer caps the size at Integer.MAX_VALUE bytes, about 2 GiB, and null means the size is
	 * unknown.
	 */
	@DocumentedType("Dateigröße in Bytes")
	private Integer fileSize;

	@DocumentedType("Anzahl der Seiten")
	private Integer numberOfPages;

	@DocumentedType("Prüfsumme des Dokuments")
	private String checksum;

	@DocumentedType("Passwort der ZIP-Datei")
	private String password;
}
