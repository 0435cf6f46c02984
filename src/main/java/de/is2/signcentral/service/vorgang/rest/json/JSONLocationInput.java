/*
 * Carries a device location as five nullable Double values: accuracy, latitude, longitude,
 * altitude and altitude accuracy, each annotated with a German DocumentedType text. Lombok
 * generates equality, hashCode and toString from all fields. The accessors are hand-written
 * get/set pairs that store values without any range checks. It is Serializable with a fixed
 * version id.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class JSONLocationInput implements Serializable {

	/**
	 * A fixed id keeps earlier serialized forms readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	@DocumentedType("Genauigkeit in m")
	private Double accuracy;
	@DocumentedType("Geogrphische Breite")
	private Double latitude;
	@DocumentedType("Geographische Laenge")
	private Double longitude;
	@DocumentedType("Hoehe über NN in m")
	private Double altitude;
	@DocumentedType("Genauigkeit der Hoehenangabe in m")
	private Double altitudeAccuracy;

	/**
	 * Leaves every field null, so a missing coordinate shows up as null rather than 0.0.
	 */
	public JSONLocationInput() {

	}

	public Double getAccuracy() {
		return accuracy;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public Double getAltitudeAccuracy() {
		return altitudeAccuracy;
	}

	public void setAccuracy(Double accuracy) {
		this.accuracy = accuracy;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public void setAltitudeAccuracy(Double altitudeAccuracy) {
		this.altitudeAccuracy = altitudeAccuracy;
	}

}
