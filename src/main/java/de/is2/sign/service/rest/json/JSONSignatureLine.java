/*
 * One stroke segment of a handwritten signature, from (lx, ly) to (mx, my), with a millisecond
 * time and pen pressure, mirroring SignatureLine.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Ein Linienstück einer handschriftlichen Unterschrift, wie in SignatureLine gespeichert.
 */
@Data
@DocumentedType("Linienstück einer Unterschrift")
public class JSONSignatureLine implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All values are primitive longs, so missing JSON properties become 0 rather than null.
	 */
	@DocumentedType("X-Wert des Linienanfangs")
	private long lx;

	@DocumentedType("Y-Wert des Linienanfangs")
	private long ly;

	@DocumentedType("X-Wert des Linienendes")
	private long mx;

	@DocumentedType("Y-Wert des Linienendes")
	private long my;

	@DocumentedType("Zeitpunkt in Millisekunden")
	private long t;

	@DocumentedType("Stiftdruck")
	private long pressure;
}
