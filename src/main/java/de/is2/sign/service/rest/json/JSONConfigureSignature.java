/*
 * Holds the settings for one signature field as a serializable data object. Lombok's @Data
 * generates getters, setters, equals, hashCode and toString from the fields below. Bean validation
 * rejects the object when id or role is null or empty.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@DocumentedType(value = "Konfigurationsinformation für eine einzelne Signatur")
@Data
public class JSONConfigureSignature implements Serializable
{
	/**
	 * Explicit serialization version, checked by Java when deserializing; change it if a field
	 * change breaks compatibility.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * NotEmpty fails for null and for the empty string, but a value of only spaces passes.
	 */
	@NotEmpty
	@DocumentedType(value = "Signatur-ID, muss je Dokument eindeutig sein.")
	private String id;

	@DocumentedType(value = "Position der Signatur im PDF entweder bei Ref oder Koordinaten")
	private JSONPagePosition position;

	/**
	 * Kept as raw pattern text; no constraint here compiles it, so an invalid expression passes
	 * this class's validation.
	 */
	@DocumentedType(value = "Scan the documents content for this text and re-calculate the positions and number of fields according to to matches."
			+ " The meaning of coordinates given in 'position' will change in this case."
			+ " These x0 and y0 are now meant to be offsets to the match-positions lower left corner."
			+ " Use trailing and/or leading spaces to avoid 'N2' to be found in 'N25'."
			+ " The value must be a valid Java regular expression."
			+ " See more Info regarding this feature at https://wiki.example/display/IKB/Documentation+for+external+requests")
	private String textsearch;

	@NotEmpty
	@DocumentedType(value = "Technische Rolle der Signatur (Wer muss hier unterschreiben).")
	private String role;

	@DocumentedType(value = "Fachliche Rolle der Signatur (Wer muss hier unterschreiben). "
			+ "Freitext, wird auf dem Signaturpad und im Acrobat angezeigt. "
			+ "Falls nicht befüllt wird hier die technische 'role' übernommen.")
	private String displayname;

	/**
	 * Primitive, so it stays false when never set and cannot be null.
	 */
	@DocumentedType(value = "Pflichtfeld Status der Signatur")
	private boolean required;

	@DocumentedType(value = "Anrede für dieses Signaturfeld")
	private String anrede;

	@DocumentedType(value = "Vorname für dieses Signaturfeld")
	private String vorname;

	@DocumentedType(value = "Nachname für dieses Signaturfeld")
	private String nachname;

	/**
	 * A java.util.Date holds an instant, not just a calendar day.
	 */
	@DocumentedType(value = "Geburtsdatum für dieses Signaturfeld")
	private Date gebdat;

	@DocumentedType(value = "Ort für dieses Signaturfeld")
	private String ort;

	/**
	 * Boxed, so unlike required it may be left null.
	 */
	@DocumentedType(value = "Reihenfolge der Signaturen im PDF und im Client(UI). "
			+ "Löcher oder Dubletten im Index sind unschädlich. "
			+ "Als zweitrangiges Sortierkriterium werden die Positionen (Page,y,x) verwendet.")
	private Integer posindex;
}
