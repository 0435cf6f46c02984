package de.is2.signcentral.service.admin;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import lombok.Data;

/**
 * Eine Änderung an einem Eintrag eines Zertifikats.
 */
@Data
public class JSONEditCertConfigElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Die Art der Änderung
     */
    @DocumentedType("Die Art der Änderung (CHANGE, CREATE, DELETE)")
    private Action action;

    /**
     * Das zu ändernde Feld des Zertifikats
     */
    @DocumentedType("Das zu ändernde Feld des Zertifikats")
    private CertField field;

    /**
     * Der neue Wert
     */
    @DocumentedType("Der neue Wert")
    private String value;
}
