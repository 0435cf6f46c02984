/*
 * Response data describing a signature that has just been created: how it was done, server time,
 * document name and checksum, and who signed. It also holds three separate signature counts, for
 * the whole session, for the role and for the signer. Lombok @Data generates accessors, equals and
 * hashCode.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class JSONSignatureCreatedData implements Serializable{

    private static final long serialVersionUID = 1L;

    @DocumentedType("Durchführungsweg der Signatur")
    @NotNull
    private String signaturDurchfuehrungsweg;

    @DocumentedType("Zeitstempel des Servers.")
    @NotNull
    private String serverTimestamp;

    @DocumentedType("Name des Dokuments.")
    @NotNull
    private String dokumentName;

    @DocumentedType("Prüfsumme des Dokuments.")
    @NotNull
    private String dokumentChecksum;


    @DocumentedType("Die ID des Nutzers, der die Unterschrift geleistet hat.")
    @NotNull
    private String signer;

    @DocumentedType("Die ID der Rolle, die die Unterschrift zu leisten hat.")
    private String role;

    @DocumentedType("Anzeigename der Rolle, die die Unterschrift zu leisten hat.")
    private String displayname;

    @DocumentedType("Die Anzahl der zu leistenden und bereits geleisteten Unterschriften in der gesamten Session.")
    @NotNull
    private JSONSignatureStatus signatureStatusSession = new JSONSignatureStatus();

    @DocumentedType("Die Anzahl der zu leistenden und bereits geleisteten Unterschriften der Rolle (Feld 'role').")
    @NotNull
    private JSONSignatureStatus signatureStatusRole = new JSONSignatureStatus();

    @DocumentedType("Die Anzahl der zu leistenden und bereits geleisteten Unterschriften des Unterschreibenden (Feld 'signer').")
    @NotNull
    private JSONSignatureStatus signatureStatusExternalSigner = new JSONSignatureStatus();

 
}
