/*
 * Asks for the checksum and one-time password that go into a signature, identified by session,
 * document and an optional signature field.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Anfrage nach Prüfsumme und Einmalpasswort für eine Unterschrift.
 */
@Data
@DocumentedType("Anfrage der Daten, die in eine Unterschrift eingehen")
public class JSONRequestInfoForSignature implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType("Session-ID oder externes Token")
	private String sessionid;

	@NotEmpty
	@DocumentedType("ID des Dokuments")
	private String docID;

	@DocumentedType("ID des Unterschriftsfeldes")
	private String signatureID;
}
