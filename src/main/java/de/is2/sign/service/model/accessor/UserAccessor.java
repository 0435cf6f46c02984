package de.is2.sign.service.model.accessor;

import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.IUserDAO;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.User;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class UserAccessor {

    @Autowired
    @Qualifier("userDAO")
    private IUserDAO userdao;

    @Autowired
    @Qualifier("securityInfo")
    private SecurityInfo securityInfo;

    /**
     * Load the user with the given id - if the user can't be loaded we create and save a new
     * user.
     *
     * @param userid
     * @return the user
     */
    public User getUser(String userid) {
        // A missing user is created and saved, so calling this for any id also persists that user.
        User user = loadUser(userid);
        if (user == null) {
            try {
                user = createUser(userid);
                user = saveUser(user);
            } catch (Exception e) {
                // Failures are only logged, so the method returns null in that case.
                Log.jlog.error("Error creating user with id " + userid, e);
            }
        }
        return user;
    }

    public User createUser(String userid) throws Exception {
        User user = new User();
        user.setId(userid);
        return user;
    }

    public User loadUser(String userid) {
        // Ids are stored and queried trimmed and lowercased. The input must not be null.
        User user = userdao.loadbyID(userid.trim().toLowerCase());
        if (user != null) {
            user.setId(user.getId().trim().toLowerCase());
            return user;
        }
        return null;
    }

    public User saveUser(User user) {
        user = userdao.save(user);
        return user;
    }

    /**
     * Gibt den User und seine Mobile-Daten zurück für die UserId und pairingToken
     *
     * @param userid
     *            die userid
     * @param token
     *            der token
     * @return User-Daten oder null
     */
    public User getUserForToken(String userid, String token) {
        if (StringUtils.isNotBlank(userid)) {
            User user = getUser(userid);
            if (user != null) {
                for (Mobile mobile : user.getMobileListe()) {
                    // Token comparison is exact and case-sensitive. A match also updates lastUsed
                    // and writes the user back.
                    if (mobile.getId().equals(token)) {
                        mobile.setLastUsed(new Date());
                        saveUser(user);
                        return user;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prüft, ob das Tuple userid,pairingtoken in der Storage existents <br>
     *
     * @param userid
     *            die userid
     * @param token
     *            das pairingtoken
     * @return true wenn ja, false sonst
     */
    public boolean existsToken(String userid, String token) {
        User user = getUserForToken(userid, token);
        return user != null;
    }

    /**
     * Loescht das Mobile-Token
     *
     * @param userID
     *            die userID
     * @param pairingToken
     *            der pairingToken
     * @return boolean, true, wenn erfolgreich gelöscht, false sonst
     */
    public boolean removeMobile(String userID, String pairingToken) {
        // The lookup and the loop below both use the trimmed token.
        User user = getUserForToken(userID.trim(), pairingToken.trim());

        if (user != null) {
            for (Mobile mobile : user.getMobileListe()) {
                if (mobile.getId().equals(pairingToken.trim())) {
                    // Removing inside a for-each is only safe because the method returns
                    // immediately after.
                    user.getMobileListe().remove(mobile);
                    saveUser(user);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the mobile data of a given userID and pairingToken
     *
     * @param userID
     * @param pairingToken
     *
     * @return the mobile or null
     */
    public Mobile getMobile(String userID, String pairingToken) {
        User user = getUserForToken(userID.trim(), pairingToken.trim());

        if (user != null) {
            for (Mobile mobile : user.getMobileListe()) {
                if (mobile.getId().equals(pairingToken.trim())) {
                    return mobile;
                }
            }
        }
        return null;
    }

    /**
     * Returns the type of mobile client (smartphone, upad) of a given userID
     * and pairingToken
     *
     * @param userID
     * @param pairingToken
     *
     * @return <code>smartphone</code>, <code>upad</code>, ohne Device-ID
     *         <code>smartphone</code>, falls kein Ergebnis <code>null</code>
     */
    public String getMobileClientType(String userID, String pairingToken) {
        User user = getUserForToken(userID.trim(), pairingToken.trim());

        if (user != null) {
            for (Mobile mobile : user.getMobileListe()) {
                if (mobile.getId().equals(pairingToken.trim())) {

                    // A mobile without a device ID counts as a smartphone, and "UPAD" is matched
                    // here ignoring case.
                    if (mobile.getDeviceID() != null) {
                        return (mobile.getDeviceID().equalsIgnoreCase(
                                "UPAD") ? "upad" : "smartphone");
                    } else {
                        return "smartphone";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loescht alle Mobile-Tokens eines Kunden
     *
     * @param userID
     *            die userID
     * @return boolean - true wenn erfolgreich, false sonst
     */
    public boolean removeAllMobiles(String userID) {
        // getUser creates a missing user, so this returns true for unknown ids as well.
        User user = getUser(userID);

        if (user != null) {
            user.getMobileListe().clear();
            saveUser(user);
            return true;
        }
        return false;
    }

    /**
     * Mobile-Daten hinzufuegen
     *
     * @param user
     *            die user
     * @param mobile
     *            die mobile
     */
    public void addMobile(User user, Mobile mobile) {
        user.getMobileListe().add(mobile);
        saveUser(user);
    }

    /**
     * Loescht uPad aus der Mobileliste
     *
     * @param userID
     *            die user ID
     */
    public void removeUPad(String userID) {
        User user = getUser(userID);
        if (user != null) {
            for (Mobile mobile : user.getMobileListe()) {
                // Unlike getMobileClientType, this match is case-sensitive, and only the first
                // uPad is removed.
                if ("UPAD".equals(mobile.getDeviceID())) {
                    user.getMobileListe().remove(mobile);
                    saveUser(user);
                    return;
                }
            }
        }
    }

    /**
     * uPAd eines Kunden prüfen
     *
     * @param userID
     *            Die User-ID des Kunden
     * @return boolean, ob uPad gefunden
     */
    public boolean hasUPad(String userID) {
        User user = getUser(userID);
        if (user != null) {
            for (Mobile mobile : user.getMobileListe()) {
                if ("UPAD".equals(mobile.getDeviceID())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setUserdao(IUserDAO userdao) {
        this.userdao = userdao;
    }

    public IUserDAO getUserdao() {
        return userdao;
    }

    public void setSecurityInfo(SecurityInfo securityInfo) {
        this.securityInfo = securityInfo;
    }

    public SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

}
