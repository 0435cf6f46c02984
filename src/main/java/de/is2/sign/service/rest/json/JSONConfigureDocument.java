/*
 * Configuration for one document in a configure request. Lombok generates accessors and the no-arg
 * constructor Jackson needs, and the class-level NON_NULL setting keeps null fields out of
 * serialized JSON. Fields marked @Deprecated still deserialize but are documented with no
 * replacement.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Collection;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Konfigurationsinformation für ein einzelnes Dokument.
 */
@DocumentedType("Konfigurationsinformation für ein einzelnes Dokument")
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JSONConfigureDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Per its documentation, leaving this empty makes the service generate a UUID as the document
     * ID.
     */
    @DocumentedType(value = "Dokument-ID, um dies später zu referenzieren."
            + " Leer um automatisch eine UUID erzeugt zu bekommen.")
    private String id;

    @NotEmpty
    @DocumentedType("Anzeigename des Dokuments in der GUI, Emails, etc."
            + " Es ist über Anwendungs-Properties konfigurierbar ob und"
            + " wann dieser verwendet wird.")
    private String displayname;

    /**
     * This repeats the class-level NON_NULL setting. An empty collection is still written as []
     * because only null is suppressed.
     */
    @DocumentedType(value = "Die vorkonfigurierten Signaturen in diesem Dokument."
            + " Bei Dokumenten mit BiPro Signaturfeldern dies leer lassen.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Collection<JSONConfigureSignature> signatures;

    /**
     * Primitive boolean, so an absent JSON value deserializes as false and is always written out.
     * Compare the boxed Boolean flags below, which can stay null and be omitted.
     */
    @DocumentedType(value = "Dokument muss gelesen werden.")
    private boolean mustberead;

    @Deprecated
    @DocumentedType(value = "Pflicht-Dokument Text für GUI.", replacement = "none")
    private String mustbereadText;

    @Deprecated
    @DocumentedType(value = "Gibt an, ob Dokument unterschrieben werden muss. Optional. Default-Wert ist false.",
            replacement = "none")
    private boolean mustbesigned;

    /**
     * Both password fields stay null for PDFs without a password and are then left out of
     * serialized output.
     */
    @DocumentedType("User Password der PDF-Datei falls vorhanden.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cryptUserPassword;

    @DocumentedType("Owner Password der PDF-Datei falls vorhanden.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cryptOwnerPassword;

    @DocumentedType("Sonstige Informationen zum Dokument.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String additionalInfo;

    @DocumentedType(value = "Owner Password zum Öffnen des Dokuments.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ownerPasswordForReading;

    /**
     * The documented default of true is not assigned in this class, so an absent value stays null
     * after deserialization.
     */
    @DocumentedType(value = "Gibt an, ob Dokument über den PDF-Editor verändert werden darf. Optional. Default-Wert ist true.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean allowFormEditing;

    @DocumentedType(value = "Dokument kann durch Benutzer gelöscht werden.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean maybedeletedbyuser;

    /**
     * Jackson maps byte[] to and from a Base64 string. Null is allowed when the content arrives
     * later through /configure/uploaddocument.
     */
    @DocumentedType("Das tatsächliche Dokument als byte-Array."
            + " Base-64 codiert. Null zulässig, wenn Upload über"
            + " /configure/uploaddocument erfolgen soll.")
    private byte[] file;

}
