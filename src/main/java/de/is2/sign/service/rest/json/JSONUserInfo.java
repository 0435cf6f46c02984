/*
 * Carries a user's data for creating or changing the account: ID, names, contact data, language,
 * customizing, roles and extra information.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Daten eines Users zum Anlegen oder Ändern.
 */
@Data
@DocumentedType("Daten eines Users")
public class JSONUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the ID is constrained. Validation rejects null or empty values, and every other field
	 * may be absent.
	 */
	@NotEmpty
	@DocumentedType("User-ID")
	private String id;

	@DocumentedType("Vollständiger Name")
	private String fullName;

	@DocumentedType("Nachname")
	private String surname;

	@DocumentedType("Titel")
	private String title;

	@DocumentedType("Telefonnummer")
	private String phone;

	@DocumentedType("E-Mail-Adresse")
	private String email;

	@DocumentedType("Sprache (z.B. de)")
	private String language;

	@DocumentedType("Customizing des Users")
	private String customizing;

	/**
	 * A single comma-separated string, so "admin,user" holds two roles; splitting it is left to
	 * the reader.
	 */
	@DocumentedType("Rollen, durch Komma getrennt")
	private String roles;

	@DocumentedType("Zusätzliche Informationen")
	private String metaInfo;
}
