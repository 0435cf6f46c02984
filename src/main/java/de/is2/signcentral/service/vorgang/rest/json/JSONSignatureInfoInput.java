/*
 * Holds signature metrics as primitive doubles, so a field that is never set reads as 0.0 rather
 * than null. Lombok @Data supplies accessors, equality and toString, and @XmlRootElement lets JAXB
 * marshal it as a root element.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
public @Data class JSONSignatureInfoInput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@DocumentedType("Samples pro Sekunde")
	private double samplesPerSecond;
	@DocumentedType("Zurückgelegte Entfernung")
	private double distanceTraveled;
	@DocumentedType("Geschwindigkeit in Meter pro Sekunde")
	private double metersPerSecond;
	@DocumentedType("Anzahl Absetzungen")
	private double numberOfInterruptions;
	/**
	 * Here time is a duration in milliseconds, not a point in time.
	 */
	@DocumentedType("Dauer in ms")
	private double time;

}
