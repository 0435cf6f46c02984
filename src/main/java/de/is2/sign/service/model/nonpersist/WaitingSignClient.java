package de.is2.sign.service.model.nonpersist;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A device (e.g. a paired smartphone) announced to sign a session, waiting until expires
 * (milliseconds since the epoch).
 */
@Data
@AllArgsConstructor
public class WaitingSignClient {
	private String clienttype;
	private String pairingToken;
	/**
	 * Compared with System.currentTimeMillis(); once smaller, the cleanup drops the entry.
	 */
	private long expires;
}
