/*
 * Request payload for one drawn signature: its stroke lines plus optional client metadata and GPS
 * location. Lombok @Data supplies accessors, equals and hashCode, but toString is written by hand.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class JSONSignatureData implements Serializable {

    private static final long serialVersionUID = 1L;

    @DocumentedType("Linienzuege der Signatur")
    @NotNull
    private Collection<JSONSignatureLine> lines;

    @DocumentedType("GPS-Location an der diese Signautr erzeugt wurde. Optional.")
    private JSONGPSData location;

    @DocumentedType("Grundlinienreferenz der Signatur. Derzeit nicht verwendet.")
    private Integer baseline;

    @DocumentedType("Platform des Clients. Browser, OS, etc.")
    private String clientplatform;

    @DocumentedType("Zeitstempel des Clients.")
    private String clienttimestamp;

    @DocumentedType("ID des Clients")
    private String clientid;

    /**
     * Logs only the location and the number of lines, not the stroke data. With a null location
     * and three lines the result is "loc:data:3". Null lines count as 0.
     */
    @Override
    public String toString() {
        return "loc:" + (location != null ? location.toString() : "") + "data:" + (lines != null ? lines.size() : 0);
    }

}
