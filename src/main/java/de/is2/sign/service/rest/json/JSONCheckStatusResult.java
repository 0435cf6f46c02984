/*
 * Status response for a signing session, returned through the JSONResult contract. Lombok's @Data
 * generates getters, setters, equals, hashCode and toString, so every field added here
 * automatically becomes part of the bean and its equality.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Ausgabe für JSONCheckStatus
 */
@Data
public class JSONCheckStatusResult implements Serializable, JSONResult {

    private static final long serialVersionUID = 1L;

    @DocumentedType("Session-ID der Session")
    private String sessionid;
    @DocumentedType("Der Status in dem sich die Session befindet")
    private String processStep;

    /**
     * Boxed Boolean, like the other flags, so null can mean "not set" separately from false.
     */
    @DocumentedType("Wurde der Prozess vollständig und"
            + " erfolgreich abgeschlossen?"
            + " I.e. alles unterschrieben und gelesen und dann Klick auf Beenden."
            + " Wird über 'lieber auf Papier lesen' gegangen oder abgebrochen so steht hier false.")
    private Boolean completed;

    @DocumentedType("Ist der Vorgang in externer Bearbeitung?")
    private Boolean extern;

    @DocumentedType("Ist der Vorgang auf einem anderen Gerät offline in Bearbeitung?")
    private Boolean offline;
    
    @DocumentedType("Ist der Vorgang zur Offlinebearbeitung frei gegeben?")
    private Boolean offlineAvailable;

    @DocumentedType("Hat diese Session Dinge die man ausfüllen kann?")
    private Boolean ausfuellbar;

    @DocumentedType("Vorgang im QES Prozess")
    private Boolean inQes;

    @DocumentedType("Fehlercode 0=OK")
    @NotNull
    private Integer error;

    @DocumentedType("Fehlermeldung falls error!=0")
    private String message;

    @DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
    private String trace;

    /**
     * Together with numberOfSignaturesNeededDone this gives progress; for example, 3 needed and 2
     * done leaves one mandatory signature open.
     */
    @DocumentedType("Anzahl der Pflicht-Unterschriftsfelder")
    private Integer numberOfSignaturesNeeded;

    @DocumentedType("Anzahl der geleisteten Pflicht-Unterschriften")
    private Integer numberOfSignaturesNeededDone;

    // Getter und Setter können mit @Data entfallen.
    
}
