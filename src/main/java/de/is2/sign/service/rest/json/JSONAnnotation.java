/*
 * Lombok generates accessors, equals and hashCode. Fields left null are dropped from the JSON, but
 * posindex, required, moveable, transparent and deleteit are primitives and so are always written,
 * false and 0 included. getQuickinfoparsed is derived from quickinfo and role and is kept out of
 * the JSON by @JsonIgnore.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Eine Annotation eines Dokuments, wie sie zwischen Server und GUI ausgetauscht wird: Textfelder,
 * Checkboxen, Bilder und Unterschriftsfelder (type z.B. "signature_marker", "image",
 * "annotation_marker_text"). Wird per Dozer aus SignatureConfig, AnnotationConfiguration,
 * AnnotationData und ImageAnnotationData befüllt und zurück nach AnnotationData übertragen.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Annotation bzw. Feld eines Dokuments")
public class JSONAnnotation implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID des Feldes")
	private String id;

	/**
	 * A plain string, not an enum, so any value passes through this class unchecked.
	 */
	@DocumentedType("Typ der Annotation, z.B. signature_marker, image, text, annotation_marker_checkbox")
	private String type;

	@DocumentedType("Position auf der Seite")
	private JSONPagePosition position;

	/**
	 * An int, so a request that omits it reads as 0 and cannot be told apart from an explicit 0.
	 */
	@DocumentedType("Reihenfolge-Index des Feldes")
	private int posindex;

	@DocumentedType("Text bzw. Wert des Feldes")
	private String text;

	@DocumentedType("Mögliche Werte bei Checkboxen, Radiobuttons und Comboboxen")
	private String[] possibleValues;

	/**
	 * Primitive: missing in the request means false, and it is always present in the output.
	 */
	@DocumentedType("Pflichtfeld?")
	private boolean required;

	@DocumentedType("Kann das Feld verschoben werden?")
	private boolean moveable;

	@DocumentedType("Ohne Hintergrundfarbe darstellen?")
	private boolean transparent;

	@DocumentedType("Feld löschen?")
	private boolean deleteit;

	/**
	 * Boolean wrapper with three states: null means not set and is omitted, unlike the primitive
	 * flags above.
	 */
	@DocumentedType("Nur lesbar?")
	private Boolean readonly;

	@DocumentedType("Mehrzeilig?")
	private Boolean multiline;

	@DocumentedType("Schriftart")
	private String font;

	/**
	 * Integer wrappers, so an absent size or length stays null instead of turning into 0.
	 */
	@DocumentedType("Schriftgröße")
	private Integer size;

	@DocumentedType("Maximale Länge der Eingabe")
	private Integer maxlen;

	@DocumentedType("Exakte Länge der Eingabe")
	private Integer exactlen;

	/**
	 * The style values are plain strings, passed on as given; nothing in this class parses or
	 * checks them.
	 */
	private String backgroundcolor;

	private String bordercolor;

	private String bordersize;

	private String borderstyle;

	private String textcolor;

	private String textalign;

	private String visibility;

	@DocumentedType("Quickinfo (Tooltip) des Feldes")
	private String quickinfo;

	@DocumentedType("Rolle des Unterzeichners")
	private String role;

	@DocumentedType("Rolle des Unterzeichners im Extern-Modus")
	private String externRole;

	@DocumentedType("Anzeigename des Unterzeichners")
	private String displayname;

	@DocumentedType("Bild als Data-URL (bei type image)")
	private String image;

	@DocumentedType("Bild der Unterschrift als PNG Data-URL")
	private String signatureBitmap;

	@DocumentedType("Biometrische Daten der Unterschrift")
	private JSONSignatureData signatureData;

	@DocumentedType("Verschlüsselte biometrische Daten der Unterschrift")
	private String signatureDataEncrypted;

	@DocumentedType("Zusatzinformationen zur Unterschrift")
	private JSONSignatureInfo signatureInfo;

	/**
	 * Die dem Feld zugeordnete Rolle (bei rollenbasierter Signatur "berater" oder "kunde"), nur
	 * wenn das Feld eine Quickinfo hat.
	 */
	@JsonIgnore
	public String getQuickinfoparsed() {
		// Returns role, not the quickinfo text: quickinfo "Sign here" with role "kunde" gives
		// "kunde", while a null quickinfo gives null whatever role holds.
		return quickinfo != null ? role : null;
	}
}
