package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Verschlüsselt vom Client gesendete Prüfdaten zum Unterschriftsbild: SHA-256-Prüfsumme des Bildes
 * und das Einmalpasswort der Session.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@DocumentedType("Prüfdaten des Unterschriftsbildes")
public class JSONImageCheck implements Serializable {

	/**
	 * Unknown JSON properties are ignored when reading, so extra fields from the client don't fail
	 * parsing.
	 */
	private static final long serialVersionUID = 1L;

	@DocumentedType("SHA-256-Prüfsumme des Unterschriftsbildes")
	private String checksumImage;

	@DocumentedType("Einmalpasswort der Session")
	private String oneTimePassword;
}
