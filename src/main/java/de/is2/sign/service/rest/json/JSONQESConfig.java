/*
 * Carries the personal data, provider credentials and address of a person for a QES or video
 * identification. Per the class comment, fields left null keep the stored values, which is why
 * every field is a nullable object type.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Daten der Person für die QES bzw. Video-Identifikation. Nicht gesetzte Felder lassen beim
 * Konfigurieren die gespeicherten Werte unverändert.
 */
@Data
@DocumentedType("Konfiguration der QES / Video-Identifikation")
public class JSONQESConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The expected values are 'qes' or 'ident'; nothing in this class enforces that.
	 */
	@DocumentedType("Art des Vorgangs: 'qes' oder 'ident'")
	private String type;

	@DocumentedType("Benutzername beim QES-Anbieter")
	private String username;

	@DocumentedType("Passwort beim QES-Anbieter")
	private String password;

	@DocumentedType("Vornamen")
	private String firstNames;

	@DocumentedType("Nachnamen")
	private String lastNames;

	@DocumentedType("Geschlecht (male/female)")
	private String gender;

	/**
	 * A java.util.Date, so its JSON form follows the Jackson date settings in use, which by
	 * default write a millisecond timestamp.
	 */
	@DocumentedType("Geburtsdatum")
	private Date birthday;

	@DocumentedType("Geburtsort")
	private String placeOfBirth;

	@DocumentedType("Staatsangehörigkeit (z.B. DE)")
	private String nationality;

	@DocumentedType("E-Mail-Adresse")
	private String email;

	@DocumentedType("Mobilnummer")
	private String mobilePhone;

	@DocumentedType("Straße")
	private String street;

	@DocumentedType("Hausnummer")
	private String streetNumber;

	@DocumentedType("Postleitzahl")
	private String zipCode;

	@DocumentedType("Ort")
	private String city;

	@DocumentedType("Land (z.B. DE)")
	private String country;
}
