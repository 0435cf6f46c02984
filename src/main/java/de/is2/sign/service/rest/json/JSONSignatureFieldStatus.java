/*
 * Status of a single signature field in a document: which field it is, its role and display text,
 * and whether it is signed or mandatory. It also records when it was signed and its position
 * index. Lombok generates accessors, equality and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

/**
 * JSON representation of a signature field
 */
@ToString

@Data
public class JSONSignatureFieldStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    @DocumentedType(value = "Feld ID des Signaturfeldes", since = "3.1.2")
    private String fieldID;

    @DocumentedType(value = "Rolle (Quickinfo) des Feldes", since = "3.1.2")
    private String role;
    
    @DocumentedType(value = "Anzeigeinfo für die Rolle des Feldes", since = "3.4.0")
    private String displayname;

    @DocumentedType(value = "DocumentID des Doukents mit diesem Feld", since = "3.1.2")
    private String documentID;

    /**
     * Primitive flags default to false and are never null in JSON, unlike the nullable wrapper
     * positionIndex below.
     */
    @DocumentedType(value = "Feld bereits signiert?", since = "3.1.2")
    private boolean signed;

    @DocumentedType(value = "Pflichtfeld?", since = "3.1.2")
    private boolean mandatory;
    
    @DocumentedType(value = "Zeitpunkt der Unterschrift", since = "3.4.0")
    private String signTimestamp;

    @DocumentedType(value = "Quickinfo der Signatur", since = "3.4.0")
    private String quickinfo;
    
    /**
     * Integer rather than int, so an unknown position stays null instead of becoming 0.
     */
    @DocumentedType(value = "Positionsindex des Unterschiftsfeldes", since = "3.5.12")
    private Integer positionIndex;
    
    @DocumentedType(value = "zugeordnete Rolle aus quickInfo", since = "3.5.12")
    private String quickInfoParsedRole;
}
