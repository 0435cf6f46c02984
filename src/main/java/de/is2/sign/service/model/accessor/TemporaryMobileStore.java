package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.MobileTemporary;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * TemporaryMobileStore - Zwischenspeicher für Transaktionsbezogene Mobile-Objekte<br/>
 * Delegiert seine Verwaltung nicht wie UserAccessor für seine Kunden-Mobile-Objekte an die Persistenz, sondern
 * nutzt eine in einem Cache gehaltene Liste für alle Tokens und die mit ihnen gekoppelten Mobile-Kundeninformationen.
 * Die Checks werden alle 5 Minuten auf ihre TTL (TimeToLive) überprüft und abgelaufene Tokens im Cache geloescht.
 */
@Component
@Scope("singleton")
public class TemporaryMobileStore {

    /**
     * Ein PairingToken und seine MobileTemporary-Daten, wenn es abgefragt wird, in dieser Liste nachgesehen.
     */
    private Map<String, MobileTemporary> mobileListeForToken = new ConcurrentHashMap<>();

    /**
     * Speichert zu jeder Kunden-Session alle Mobilflows (Tokens/MobileTemporarys)
     */
    private Map<String, CopyOnWriteArrayList<MobileTemporary>> mobileListeForSession = new ConcurrentHashMap<>();

    /**
     * Background thread that runs cleanupExpiredKundeMobiles every 300000 ms (5 minutes), from
     * startCleanupThreads until stopCleanupThreads.
     */
    private Thread cleanupThread;

    public TemporaryMobileStore() {
    }

    /**
     * The token is stored under mobile.getId() and also appended to its session's list, so both
     * maps must later be cleaned through delete. Adding the same id twice replaces it in the token
     * map but leaves two copies in the session list.
     */
    public void addMobile(MobileTemporary mobile) {
        // Token in Liste fuer Token
        mobileListeForToken.put(mobile.getId(), mobile);
        // Token und Daten zur Liste der Kunde-Tokens / Session hinzufuegen
        CopyOnWriteArrayList<MobileTemporary> list = mobileListeForSession.get(mobile.getSessionID());
        // The get and the later put are not atomic, so two concurrent adds for a new session can
        // each create a list, and the later put drops the other's entry.
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
        }
        list.add(mobile);
        mobileListeForSession.put(mobile.getSessionID(), list);
    }

    /**
     * Gibt die MobileTemporary-Daten und seinen Kundendaten fuer einen Token zurueck oder null
     *
     * @param pairingToken
     *            PairingToken
     * @return Mobile-Daten
     */
    public MobileTemporary getMobileForToken(String pairingToken) {
        MobileTemporary temporaryMobile = mobileListeForToken.get(pairingToken);
        if (temporaryMobile != null) {
            // An expired entry is removed from both maps on read, so callers never see it even
            // before the cleanup thread has run.
            if (temporaryMobile.isExpired()) {
                delete(temporaryMobile);
                temporaryMobile = null;
            }
            return temporaryMobile;
        } else {
            return null;
        }
    }

    /**
     * Gibt das MobileTemporary-Objekt fuer des Token zurueck oder null
     *
     * @param pairingToken
     * @return
     */
    public MobileTemporary getMobileTemporary(String pairingToken) {
        // Unlike getMobileForToken, this does no TTL check, so it can return an expired entry.
        return mobileListeForToken.get(pairingToken);
    }

    /**
     * Gibt die Mobile-Daten fuer alle Tokens fuer einer Kunde-Session zurueck
     *
     * @param sessionID
     *            SessionID
     * @return List mit Mobile-Daten
     */
    public List<MobileTemporary> getMobileListForSession(String sessionID) {
        List<MobileTemporary> mobileList = mobileListeForSession.get(sessionID);
        if (mobileList != null) {
            // CopyOnWriteArrayList iterates a snapshot, so delete can remove from the list inside
            // this loop without a ConcurrentModificationException.
            for (MobileTemporary entry : mobileList) {
                if (entry.isExpired()) {
                    delete(entry);
                }
            }
            // The returned list is the live stored list, not a copy. If every entry expired,
            // delete has already dropped it from the map, and the caller still gets the emptied
            // list.
            return mobileList;
        }
        return null;
    }

    /**
     * Removes an entry from both maps, and drops the session key once its list is empty, so empty
     * lists do not build up.
     */
    private void delete(MobileTemporary mobile) {
        // Eintrag aus Session-Mobile-Liste loeschen
        List<MobileTemporary> mobileKundeList = mobileListeForSession.get(mobile.getSessionID());
        if (mobileKundeList != null) {
            mobileKundeList.remove(mobile);
            if (mobileKundeList.size() == 0) {
                mobileListeForSession.remove(mobile.getSessionID());
            }
        }
        // Token aus Allgemeiner Liste loeschen
        mobileListeForToken.remove(mobile.getId());
    }

    /**
     * Prueft, ob das Tuple fuer Tokens vorhanden sind.
     *
     * @param userID
     * @param pairingToken
     * @param zuordnungKunde
     *            boolean- true ob es sich um eine Zuordnung fuer einen Kunden handelt, false um eine normale Zuordnung
     * @return true wenn ja, false sonst
     */
    public boolean existsToken(String userID, String pairingToken, Boolean zuordnungKunde) {
        // Null user or token never matches, and there is no TTL check here.
        if (userID == null || pairingToken == null) {
            return false;
        } else {
            MobileTemporary mobile = mobileListeForToken.get(pairingToken);
            if (mobile == null || !userID.equals(mobile.getUserID())) {
                return false;
            }
            // Each successful ownership check refreshes lastUsed.
            mobile.setLastUsed(new Date());
            // A null zuordnungKunde accepts either kind. Otherwise the Boolean is unboxed and must
            // equal the entry's flag.
            return null == zuordnungKunde || mobile.isZuordnungKunde() == zuordnungKunde;
        }
    }

    /**
     * Loescht das Mobile-Token
     *
     * @param userID
     *            die userID
     * @param pairingToken
     *            der pairingToken
     */
    public void removeMobile(String userID, String pairingToken) {
        // Expired tokens are removed by this lookup itself, and then the ownership check is
        // skipped.
        MobileTemporary mobile = getMobileForToken(pairingToken);
        if (mobile != null && mobile.getUserID().equals(userID)) {
            delete(mobile);
        }
    }

    /**
     * Loescht des KundenMobileTemporary
     *
     * @param mobileKunde
     *            das zu loeschende KundenMobileTemporary
     * @return boolean, true, wenn erfolgreich gelöscht, false sonst
     */

    public boolean removeMobile(MobileTemporary mobileKunde) {
        if (mobileKunde != null) {

            delete(mobileKunde);
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Entfernt alle Tokens einer Kunde-Session
     *
     * @param sessionID
     *            die sessionID
     */
    public void removeMobiles(String sessionID) {
        // Expired entries are pruned first. The remaining tokens are then removed from the token
        // map before the list is cleared, because after clear their ids are no longer known.
        List<MobileTemporary> mobileList = getMobileListForSession(sessionID);
        if (mobileList != null) {
            for (MobileTemporary entry : mobileList) {
                mobileListeForToken.remove(entry.getId());
            }
            mobileList.clear();
            mobileListeForSession.remove(sessionID);
        }
    }

    /**
     * Entfernt alle Tokens einer Kunde-Session für welche gilt zuordnungKunde == true
     *
     * @param sessionID
     *            the sessionID
     */
    public void removeMobilesWithZuordnungKunde(String sessionID) {
        List<MobileTemporary> mobileList = getMobileListForSession(sessionID);
        if (mobileList != null) {
            for (MobileTemporary entry : mobileList) {
                if (entry.isZuordnungKunde()) {
                    delete(entry);
                }
            }
        }
    }

    /**
     * create and start a thread to cleanup expired mobiles, elements will
     * also be cleaned before used if a expired elements is found
     */
    @PostConstruct
    public void startCleanupThreads() {
        cleanupThread = new Thread() {
            @Override
            public void run() {
                Log.jlog.info("Thread: garbageSessionCollector gestartet");
                try {
                    while (!isInterrupted()) {
                        // every 5 minutes
                        sleep(300000L);
                        cleanupExpiredKundeMobiles();
                    }
                } catch (InterruptedException e) {
                    Log.jlog.debug("Session-Cleanup thread interuppted");
                    Thread.currentThread().interrupt();
                }
            }
        };
        cleanupThread.setName("inSign-kundenmobile-cleanup");
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    /**
     * stops the cleanup thread
     */
    @PreDestroy
    public void stopCleanupThreads() {
        Log.jlog.info("inSign-kundenmobile-cleanup shutdown initated.");
        if (cleanupThread != null) {
            cleanupThread.interrupt();
        }
    }

    /**
     * ConcurrentHashMap iteration is weakly consistent, so removing entries during this loop is
     * allowed and does not throw.
     */
    private void cleanupExpiredKundeMobiles() {
        for (Map.Entry<String, MobileTemporary> elem : mobileListeForToken.entrySet()) {
            if (elem.getValue().isExpired()) {
                // removes the token and its entry in the session list (keyed by session ID)
                delete(elem.getValue());
            }
        }
    }
}
