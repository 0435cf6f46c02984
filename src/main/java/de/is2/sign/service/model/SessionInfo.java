/*
 * Holds summary data about one process as a mutable bean, with no logic of its own. Lombok
 * generates getters, setters, equals, hashCode and toString over every field, and Serializable
 * lets instances be serialized. All counters and flags use wrapper types, so any of them may be
 * null when unset.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Aggregiert Informationen über einen Vorgang
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SessionInfo implements Serializable  {
    /**
     * Fixed serialization version, kept at 1 while the fields change.
     */
    private static final long serialVersionUID = 1L;

    private String sessionid;
    private Boolean completed;
    private String transaktionsnummer;
    private String displayname;
    private String displaycustomer;
    private Integer numberOfDocuments;
    private Integer numberOfSignatures;
    private Integer numberOfSignaturesNeeded;
    private Integer numberOfSignaturesNeededDone;
    private Integer numberOfSignaturesNeededWithOptional;
    private Integer numberOfFormFields;
    private Integer numberOfFormFieldsFilled;
    private List<String> docids;
    private Date modified;
    private Date created;
    private String processStep;
    private Boolean markedAsDeleted;
    private Boolean extern;
    private Boolean offline;
    private Boolean offlineAvailable;
    private String offlineToken;
    private String empfaengerExtern;
    private String user;

    private Boolean smsVersandEnabled;
    /**
     * Raw image bytes; the generated equals and hashCode compare the array contents rather than
     * the reference.
     */
    private byte[] thumbNail;

    private Boolean externEnabled;
    private Boolean ausgehaendigt;
    private Boolean aushaendigenPflicht;
    private Boolean didReminder;

    private Long sessionSize;

    private Date lastModified;
    
    private Boolean inQes;
    
    private Boolean multipleUsers;
    
    private String customInfo;

}
