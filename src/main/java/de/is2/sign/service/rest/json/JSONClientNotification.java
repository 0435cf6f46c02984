package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Nachricht zwischen den Clients einer Session (PC, Smartphone, Signpad), z.B. Unterschrift
 * abgebrochen. Wird per Dozer aus der ClientNotification des Modells befüllt.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Nachricht an einen Client")
public class JSONClientNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Client-Typ des Empfängers bzw. Senders, z.B. pc, smartphone, smartphonekunde")
	private String clienttype;

	@DocumentedType("ID der Nachricht, z.B. UNTERSCHRIFT_ABBRUCH")
	private String notificationid;

	@DocumentedType("Text der Nachricht")
	private String notification;

	@DocumentedType("User-ID des Empfängers")
	private String userid;

	/**
	 * Primitive, so it is always written despite NON_NULL and reads as false when absent.
	 */
	@DocumentedType("Ist der Vorgang auf dem Client abgeschlossen?")
	private boolean ready;
}
