/*
 * Holds the check data a client sends encrypted with a signature: a SHA-256 checksum of the
 * signature data and the session's one-time password.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Vom Client verschlüsselt mitgesendete Prüfdaten einer Unterschrift.
 */
@Data
@DocumentedType("Prüfdaten einer Unterschrift")
public class JSONSignatureCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("SHA-256 Prüfsumme der Unterschriftsdaten")
	private String checksum;

	@DocumentedType("Einmalpasswort der Session")
	private String oneTimePassword;
}
