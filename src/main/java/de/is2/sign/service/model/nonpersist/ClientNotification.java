/*
 * Carries a notification for a client type and user, with an optional pairing token and a ready
 * flag; Lombok generates accessors, equals, hashCode and toString.
 */
package de.is2.sign.service.model.nonpersist;

import lombok.Data;

@Data
public class ClientNotification {
    private String clienttype;
    private String notification;
    private String notificationid;
    private String userid;
    private String pairingToken;
    private boolean ready = false;

    public ClientNotification() {
        clienttype = null;
    }

    public ClientNotification(String clienttype, String notificationid, String userid, String pairingToken) {
        this.clienttype = clienttype;
        this.notificationid = notificationid;
        this.userid = userid;
        this.pairingToken = pairingToken;
    }

    public ClientNotification(String clienttype, String notificationid, String userid) {
        this.clienttype = clienttype;
        this.notificationid = notificationid;
        this.userid = userid;
    }

    /**
     * The client type is required and must match, while a null userID or pairingToken acts as a
     * wildcard. For example, matches("x", null, null) is true for any notification of type "x",
     * and matches(null, ...) is always false.
     */
    public boolean matches(String clienttype, String userID, String pairingToken) {
        return clienttype != null && (clienttype.equals(this.clienttype)) &&
            (userID == null || userID.equals(this.userid)) &&
            (pairingToken == null || pairingToken.equals(this.pairingToken));
    }
}
