package de.is2.sign.qes.impl.idnow.data;

import de.is2.sign.qes.impl.IQESCreateResponse;

import lombok.Data;

/**
 * Result of starting an IDnow identification; the message is the user's start link.
 */
@Data
public class QESIDnowCreateResponseBody implements IQESCreateResponse {
	/**
	 * startQES sets this only after login, definitions, creation and uploads succeeded.
	 */
	private boolean result;
	private String msg;

	@Override
	public boolean isSuccess() {
		return result;
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
