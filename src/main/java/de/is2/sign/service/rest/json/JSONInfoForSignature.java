package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Daten, die der Client in die Unterschriftsdaten einfügt: Prüfsumme des Dokuments und ggf. ein
 * Einmalpasswort.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Informationen für eine Unterschrift")
public class JSONInfoForSignature extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Prüfsumme (Hash) des Dokuments")
	private String hash;

	/**
	 * May stay null; NON_NULL then leaves the property out of the JSON instead of sending null.
	 */
	@DocumentedType("Einmalpasswort für die erweiterte Prüfung der Unterschrift")
	private String oneTimePassword;
}
