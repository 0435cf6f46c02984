package de.is2.sign.model.signature;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Geo location of the device at signing time, as reported by the browser (degrees, metres).
 */
@Embeddable
@Data
public class GPSData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All values are boxed, so a missing reading stays null rather than 0.
	 */
	private Double latitude;
	private Double longitude;
	private Double altitude;
	private Double accuracy;
	private Double altitudeAccuracy;
}
