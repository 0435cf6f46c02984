/*
 * Lets the clients of one user long-poll for notifications. waitForNotification blocks for up to
 * 15 seconds on a ClientNotification until sendNotification fills it and wakes it. Entries sit in
 * one shared map keyed by client type plus pairing token and stay there until removeNotification
 * deletes them. A send that finds no matching entry stores a new one, so a later wait can return
 * it at once if it was stored as ready.
 */
package de.is2.sign.service.model;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.nonpersist.ClientNotification;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class UserNotificationService {

	//Notification von den einzelnen Clients
	private transient ConcurrentHashMap<String, ClientNotification> notifications = new ConcurrentHashMap<>();
	String userID;

	public UserNotificationService(String userID) {
		super();
		this.userID = userID;
	}

	public ClientNotification waitForNotification(String clienttype, String pairingToken) {
		ClientNotification sema;
		synchronized (this) {
			sema = getClientNotification(clienttype, pairingToken);

			// On ConcurrentHashMap, contains tests values, not keys, so an object that
			// getClientNotification found in the map is not stored again.
			if (!notifications.contains(sema))
				notifications.put(clienttype + (pairingToken == null ? "" : pairingToken), sema);
		}

		// Wenn es direkt schon eine passende Notfication gibt, dann gib diese
		// sofort zurück.
		if (sema.isReady()) {
			Log.jlog.info("Notification " + sema.getNotificationid() + " versendet an " + clienttype + "-Client mit userid " + getUserID());
			return sema;
		}

		// The entry is not ready yet, so wait on its own monitor; sendNotification signals that
		// monitor with notifyAll after setting the message.
		synchronized (sema) {
			try {
				// Returns after a notify, the timeout or a spurious wakeup; the object is returned
				// in every case, so callers must check isReady themselves.
				sema.wait(15000);
			} catch (InterruptedException e) {
				Log.jlog.error(e);
				Thread.currentThread().interrupt();
			}
		}
		Log.jlog.info("Notification " + sema.getNotificationid() + " versendet an " + clienttype + "-Client mit userid " + getUserID());
		return sema;
	}

	public void removeNotification(ClientNotification clientNotification) {
		ClientNotification entfernt = notifications.remove(
				clientNotification.getClienttype() + (clientNotification.getPairingToken() == null ? "" : clientNotification.getPairingToken()));
		Log.jlog.info("Notification: Notification mit MapID " + clientNotification.getClienttype() + " entfernt (" + (entfernt != null ? "true" : "false") + ").");
	}

	/**
	 * Returns the first matching entry, and ConcurrentHashMap gives no enumeration order if
	 * several match. Without a match it builds a new entry with a null notification id but does
	 * not store it.
	 */
	protected ClientNotification getClientNotification(String clienttype, String pairingToken) {
		Enumeration<ClientNotification> ne = notifications.elements();
		while (ne.hasMoreElements()) {
			ClientNotification notification = ne.nextElement();
			// bei UNTERSCHRIFT_METADATEN wird der Pairing-Token nicht verglichen
			boolean isStartSign = "UNTERSCHRIFT_METADATEN".equals(notification.getNotificationid());
			if (notification.matches(clienttype, getUserID(), (isStartSign ? null : pairingToken)))
				return notification;
		}
		return new ClientNotification(clienttype, null, getUserID(), pairingToken);
	}

	/**
	 * Synchronized on the service, like the lookup-and-store block in waitForNotification, so the
	 * two cannot interleave on the map.
	 */
	public synchronized boolean sendNotification(String clienttype, String notificationid, String notificationmessage, boolean isReady, String pairingToken) {
		boolean bNotificationSend = false;
		Enumeration<ClientNotification> ne = notifications.elements();
		while (ne.hasMoreElements()) {
			ClientNotification notification = ne.nextElement();
			Log.jlog.debug("notification für clienttype = " + clienttype + "::::" + notification.getClienttype() + " userid: " + getUserID() + " :::: " + notification.getUserid());
			if (notification.matches(clienttype, getUserID(), pairingToken)) {
				notification.setNotificationid(notificationid);
				notification.setNotification(notificationmessage);
				// Matched entries are marked ready even when isReady is false; that argument
				// applies only to a newly stored entry.
				notification.setReady(true);
				synchronized (notification) {
					notification.notifyAll();
					Log.jlog.info("Notification abgelegt und wartende " + clienttype + "-Clients informiert: " + notificationid);
					bNotificationSend = true;
				}
			}
		}

		// Nothing matched, so the notification is kept for a later waitForNotification; the method
		// returns true on both paths.
		if (!bNotificationSend) {
			ClientNotification clientNotification = new ClientNotification(clienttype, notificationid, getUserID(), pairingToken);
			clientNotification.setNotification(notificationmessage);
			clientNotification.setReady(isReady);
			notifications.put(
					clienttype + (clientNotification.getPairingToken() == null ? "" : clientNotification.getPairingToken()),
					clientNotification);
			Log.jlog.info("Notification für " + clienttype + "-Client abgelegt mit ID: " + notificationid);
			return true;
		}
		return bNotificationSend;
	}

	public ConcurrentHashMap<String, ClientNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(ConcurrentHashMap<String, ClientNotification> notifications) {
		this.notifications = notifications;
	}

	public String getUserID() {
		return userID;
	}

}
