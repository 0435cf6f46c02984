/*
 * Carries one accounting record of a signing session as a JSON or XML request body: counters,
 * timing, client and session identifiers, and per-signature details. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString from every field, and the javax.validation
 * annotations set which strings must be non-empty and how long they may be when the object is
 * validated.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@XmlRootElement
@Data
public class JSONAccountingVorgangInput implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Anzahl der unterscheidlichen unterschreibenden Personen (muss kleiner als numberOfSignatures sein)")
	private long numberOfSigners;

	@DocumentedType("Aktueller Prozessschritt")
	private String prozessSchritt;

	@DocumentedType("Produktname()n dieser Session ggf. Komma-getrennt")
	private String productNames;

	@DocumentedType("Anzahl der eingef\u00fcgten Signaturen (Anzahl aller geleisteten Unterschriften)")
	private long numberOfSignatures;

	@DocumentedType("Anzahl der eingef\u00fcgten Signaturen (Anzahl der am Smartphone geleisteten Unterschriften, darf nicht gr\u00f6\u00dfer als numberOfSignatures sein)")
	private long numberOfSignaturesFromSmartphone;

	@DocumentedType("Anzahl der Dokumente die unterschrieben wurden")
	private long numberOfDocumentsSigned;

	@DocumentedType("Summe der Gr\u00f6\u00dfe aller Dokumente in Bytes")
	private long sizeSumOfAllDocuments;

	@DocumentedType("Summe der Anzahl der Seiten in Dokumenten die unterschrieben wurden")
	private long numberOfPagesInSignedDocuments;

	@DocumentedType("Anzahl der Dokumente insgesamt")
	private long numberOfDocuments;

	@DocumentedType("Dauer des gesamten Vorgangs in Sekunden (von erzeugung der Session bis Ende des Prozesses)")
	private long durationInSec;

	/**
	 * Bean Validation rejects a null or empty client, and also a value longer than 50 characters.
	 */
	@DocumentedType("Welcher Client wurde verwendet (Table,PC)")
	@Size(max = 50)
	@NotEmpty
	private String client;

	@DocumentedType("username im Quellsystem der den Vorgang ausgel\u00f6st hat")
	@NotEmpty
	private String userName;

	@DocumentedType("TAN der Session")
	@Size(max = 255)
	@NotEmpty
	private String transaktionsnummer;

	/**
	 * Has the same length limit and non-empty rule as transaktionsnummer, but no DocumentedType
	 * description.
	 */
	@Size(max = 255)
	@NotEmpty
	private String sessionid;

	/**
	 * Only null is rejected here; no check relates the timestamp to durationInSec.
	 */
	@DocumentedType("Zeitstempel Erzeugung der Session")
	@NotNull
	private Date sessionCreation;

	@DocumentedType("Eindeutige ID der InSign-Installation")
	@Size(max = 255)
	@NotEmpty
	private String installationid;

	/**
	 * This and the next two strings carry no constraints, so null or empty values pass validation.
	 */
	private String userAgent;

	private String remoteAdress;

	private String remoteHost;

	/**
	 * Lombok's generated equals and hashCode compare this array by content rather than by
	 * reference.
	 */
	private JSONSignatureInfoInput[] signatureInfo;

}
