/*
 * Holds one signature's capture metrics, timestamp and client info; Lombok @Data bases equality on
 * every field, which decides de-duplication in a document's HashSet.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class JSONSignatureInput implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * The metrics are nullable Double wrappers, so an unset value stays null, not 0.0.
	 */
	@DocumentedType("Samples pro Sekunde")
	private Double samplesPerSecond;
	@DocumentedType("Zurückgelegte Entfernung")
	private Double distanceTraveled;
	@DocumentedType("Dauer in ms")
	private Double durationInMS;
	@DocumentedType("Anzahl Absetzungen")
	private Double numberOfInterruptions;
	@DocumentedType("Geschwindigkeit in Meter pro Sekunde")
	private Double metersPerSecond;
	/**
	 * Unlike durationInMS, time marks the moment of signing.
	 */
	@DocumentedType("Zeitpunkt der Unterschrift")
	private Date time;
	private JSONClientInput clientInfo;
	
}
