/*
 * Holds one generated Applos pairing code with its user, session and kind flags. Lombok generates
 * the accessors and a constructor over the final fields, while validUntil and the send flags are
 * set later through setters.
 */
package de.is2.sign.service.model.accessor;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * data class for storing Information about generated Codes for Applos pairing
 */
@Data
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"code",
		"userID", "sessionID", "isKundenCode", "isNoSign" })))
public class PairingCode {
	private final String code;
	private final String userID;
	private final String sessionID;
	private Long validUntil;

	private final boolean isKundenCode;
	private boolean isSendApplosMail;
	private boolean isSendApplosSms;
	private final boolean isNoSign;
}
