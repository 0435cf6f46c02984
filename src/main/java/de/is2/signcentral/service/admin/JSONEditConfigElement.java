package de.is2.signcentral.service.admin;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import lombok.Data;

/**
 * Eine Änderung an einem Config-Eintrag: ein Feld ändern, einen Eintrag anlegen oder löschen.
 */
@Data
public class JSONEditConfigElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Die ID des zu bearbeitenden Eintrags
     */
    @DocumentedType("Die ID des zu bearbeitenden Eintrags")
    private String id;

    /**
     * Die Art der Änderung
     */
    @DocumentedType("Die Art der Änderung (CHANGE, CREATE, DELETE)")
    private Action action;

    /**
     * Das zu ändernde Feld
     */
    @DocumentedType("Das zu ändernde Feld")
    private Field field;

    /**
     * Der neue Wert
     */
    @DocumentedType("Der neue Wert")
    private String value;
}
