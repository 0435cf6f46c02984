/*
 * Request body that sends a device's Wifi-Direct ID together with the pairing token and user ID
 * from pairing; all three must be non-empty when the body is validated.
 */
package de.is2.sign.service.rest.json;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONSetWifiID {

	@NotEmpty
	@DocumentedType(value = "Pairing Token welches das Gerät beim Pairing erhalten hat.")
	private String pairingToken;

	@NotEmpty
	@DocumentedType(value = "UserID welches das Gerät beim Pairing erhalten hat.")
	private String userID;

	@NotEmpty
	@DocumentedType(value = "Wifi-Direct-ID des Gerätes")
	private String wifiID;
}
