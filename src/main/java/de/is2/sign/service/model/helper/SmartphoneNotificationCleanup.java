package de.is2.sign.service.model.helper;

import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.nonpersist.WaitingSignClient;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Run regularly for every cached session: forgets the devices announced to sign whose waiting
 * time is over.
 */
@Component("smartphoneNotificationCleanup")
public class SmartphoneNotificationCleanup {

	public void cleanup(Session session) {
		Map<String, WaitingSignClient> clients = session.getWaitingsignclients();
		if (clients != null) {
			// One clock reading, so every entry is compared against the same instant.
			long now = System.currentTimeMillis();
			// Removing through values() deletes the map entries themselves; an entry whose expires
			// equals now survives this run.
			clients.values().removeIf(client -> client.getExpires() < now);
		}
	}
}
