/*
 * Request body that addresses a notification to one session and client type, optionally with a
 * pairing token; Lombok @Data supplies the accessors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONSendNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType(value = "Session-ID")
	private String sessionid;

	/**
	 * The documented values are smartphone or pc, but validation only rejects a null or empty
	 * string.
	 */
	@NotEmpty
	@DocumentedType(value = "Type des Clients. smartphone oder pc")
	private String clienttype;

	@DocumentedType(value = "Nachricht")
	private JSONClientNotification notification;

	@DocumentedType(value = "Pairing Token")
	private String pairingToken;
}
