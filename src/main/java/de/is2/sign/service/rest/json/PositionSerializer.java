package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Schreibt relative Positionsangaben (0-1) auf sechs Nachkommastellen gerundet, z.B. 0.123456789
 * als 0.123457.
 */
public class PositionSerializer extends JsonSerializer<Double> {

	private static final double FACTOR = 1000000d;

	@Override
	public void serialize(Double value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// Jackson writes null values itself; NaN and infinity stay as they are.
		if (value.isNaN() || value.isInfinite()) {
			gen.writeNumber(value);
		} else {
			// Math.round rounds halves toward positive infinity, so rounding is not symmetric for
			// negative values; the long is then divided back into a double.
			gen.writeNumber(Math.round(value * FACTOR) / FACTOR);
		}
	}
}
