/*
 * Error-layout response with a result flag, a map of message lists and an error type. Lombok
 * generates the accessors.
 */
package de.is2.sign.qes.impl.webid.data;

import de.is2.sign.qes.impl.IQESCreateResponse;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class QESWebIDCreateResponseBodyError implements IQESCreateResponse {
	private Boolean result;
	private Map<String, List<String>> msg;
	private String errType;

	@Override
	public boolean isSuccess() {
		return result;
	}

	/**
	 * When the result is true, returns the first string of the first non-empty list. Otherwise it
	 * returns the whole map as text.
	 */
	@Override
	public String getMessage() {
		if (isSuccess()) {
			for (String key : msg.keySet()) {
				for (String s : msg.get(key)) {
					return s;
				}
			}
		}
		return msg.toString();
	}
}
