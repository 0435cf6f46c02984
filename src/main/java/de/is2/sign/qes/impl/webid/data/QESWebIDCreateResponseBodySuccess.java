package de.is2.sign.qes.impl.webid.data;

import de.is2.sign.qes.impl.IQESCreateResponse;

import lombok.Data;

/**
 * WebID reply when an action was created; the message is the link ending in "/aid/{action id}".
 */
@Data
public class QESWebIDCreateResponseBodySuccess implements IQESCreateResponse {
	private Boolean result;
	private String msg;

	@Override
	public boolean isSuccess() {
		// Null and false both count as failure; Boolean.TRUE.equals avoids unboxing a null.
		return Boolean.TRUE.equals(result);
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
