/*
 * Holds the metrics of one signature as a JPA embeddable, so its five values are stored as columns
 * of whichever entity embeds it; Lombok generates accessors, equals, hashCode, toString and the
 * no-argument constructor JPA needs.
 */
package de.is2.sign.model.signature;

import javax.persistence.Embeddable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Signaturdatenbank
 * <p/>
 * Bean zum persistieren der Metadaten einer Signatur
 *
 */
@Embeddable
@NoArgsConstructor
@Data
public class SignatureInfo {

    private Double samplesPerSecond;        // abzisse /sec
    private Double distanceTraveled;        // strecksumme
    private Double metersPerSecond;         // geschwindigkeit
    private Integer numberOfInterruptions; // anzahl absatz
    private Integer time;

    /**
     * Primitive arguments are boxed into the wrapper fields, so an instance built here has no null
     * values, unlike one from the no-argument constructor.
     */
    public SignatureInfo(double samplesPerSecond, double distanceTraveled, double metersPerSecond,
            int numberOfInterruptions, int time) {
        this.samplesPerSecond = samplesPerSecond;
        this.distanceTraveled = distanceTraveled;
        this.metersPerSecond = metersPerSecond;
        this.numberOfInterruptions = numberOfInterruptions;
        this.time = time;
    }

}
