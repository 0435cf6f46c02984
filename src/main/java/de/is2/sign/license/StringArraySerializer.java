package de.is2.sign.license;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes a string list as a JSON array in sorted order, so the signed form of a licence key does
 * not depend on the order in which its feature ids were added.
 */
public class StringArraySerializer extends StdSerializer<List<String>> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StringArraySerializer() {
		super((Class) List.class);
	}

	@Override
	public void serialize(List<String> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// Sorting a copy leaves the caller's list in its original order.
		List<String> sorted = new ArrayList<String>(value);
		// Natural String order is case-sensitive. Example: ["b", "a", "A"] is written as ["A",
		// "a", "b"].
		Collections.sort(sorted);
		gen.writeStartArray();
		for (String s : sorted) {
			gen.writeString(s);
		}
		gen.writeEndArray();
	}
}
