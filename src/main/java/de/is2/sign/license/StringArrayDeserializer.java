/*
 * Jackson deserializer that reads a string list either from a JSON array or from one
 * comma-separated string.
 */
package de.is2.sign.license;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a string list from a JSON array; a single string is read as a comma-separated list.
 */
public class StringArrayDeserializer extends StdDeserializer<List<String>> {

	private static final long serialVersionUID = 1L;

	public StringArrayDeserializer() {
		super(List.class);
	}

	@Override
	public List<String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		List<String> ret = new ArrayList<String>();
		if (p.getCurrentToken() == JsonToken.VALUE_STRING) {
			// Each part is trimmed and blank parts are dropped, so " a, ,b" gives [a, b].
			for (String s : p.getText().split(",")) {
				if (!s.trim().isEmpty()) {
					ret.add(s.trim());
				}
			}
			return ret;
		}
		// Any other token, such as a number or an object, is refused with a mapping exception.
		if (p.getCurrentToken() != JsonToken.START_ARRAY) {
			throw ctxt.mappingException(List.class);
		}
		// Array elements are added as they stand, without trimming or dropping empty ones.
		while (p.nextToken() != JsonToken.END_ARRAY) {
			ret.add(p.getValueAsString());
		}
		return ret;
	}
}
