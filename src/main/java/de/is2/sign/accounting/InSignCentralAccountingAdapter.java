/*
 * Records accounting events as Auswertung rows and converts old per-Mandant summaries into such
 * rows. For live events, each public add method passes a fixed event name to addStatusEvent, which
 * reads counts from the session and hands them to storeAuswertung, which fills one Auswertung and
 * saves it through AuswertungDAO. For migration, migrateOldAccoutingData gives each summary entry
 * to migrateByDate. That method writes rows for the finished bucket, the download bucket and a
 * merged creation bucket through migrateByDateAndStatus, which makes one row per counted Vorgang
 * under a random id. The event names are the same strings that AuswertungUtils looks for among
 * status changes.
 */
package de.is2.sign.accounting;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Auswertung;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.AccountingDAO;
import de.is2.sign.service.model.accessor.AuswertungDAO;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adapter that transforms accounting data in the inSign Central into the format of the accounting module
 */
@Component
@Scope("singleton")
public class InSignCentralAccountingAdapter {

    @Autowired
    private AccountingDAO accountingDAO;

    @Autowired
    private AuswertungDAO auswertungDAO;

    /**
     * Written into a row as the Mandanten ID whenever the session's own Mandanten ID is blank.
     */
    @Value("${accounting.installationid}")
    private String installationID;


    /**
     * Adds an accounting event for a session creation event
     *
     */
    @Transactional
    public void addErstellungEvent(final Session session) {
        addStatusEvent(session, "Erstellung");
    }

    /**
     * Adds an accounting event for session finished event (Aushändigen fertig)
     *
     * @param session
     */
    @Transactional
    public void addFertigEvent(final Session session) {
        // "AushaendigenFertig" is the id that AuswertungUtils.isAbgeschlossenAlt looks for, and
        // "Abschliessen" is the id that isAbgeschlossenTechnisch looks for, so these names must
        // stay in step with that class.
        addStatusEvent(session, "AushaendigenFertig");
    }

    /**
     * Adds an accounting event for session download event (Session finished)
     *
     * @param session
     */
    @Transactional
    public void addDownloadEvent(final Session session) {
        addStatusEvent(session, "Abschliessen");
    }

    /**
     * The timestamp is the time of the call, the document count is the size of the session's
     * document list, and the signature count is the session's number of signatures done.
     */
    private void addStatusEvent(Session session, final String statusChange) {

        // Sessions flagged never-persist produce neither a log line nor a row.
        if (!session.isNeverPersist()) {
            Log.jlog.info("New accounting status '" + statusChange.toString() + "' for sessionID " + session.getId());
            storeAuswertung(statusChange.toString(), session.getSessionConfigMutable().getMandantenID(),
                    session.getUser(), session.getId(), new Date(), session.getDocumentList().size(),
                    session.getNumberOfSignaturesDone());
        }

    }

    protected void storeAuswertung(final String statusChange, final String mandantenID, final String userID, final String id,
            final Date timestamp, final int docCount, final int signCount) {
        final Auswertung auswertung = new Auswertung();
        auswertung.setEvent(statusChange);
        // StringUtils.isBlank treats null, "" and whitespace-only IDs alike, so "  " is stored as
        // installationID, while "A1" is stored unchanged.
        auswertung.setMandantenID(StringUtils.isBlank(mandantenID) ? installationID : mandantenID);
        auswertung.setId(id);
        auswertung.setUserID(userID);
        auswertung.setTimestamp(timestamp);
        auswertung.setDocCount(docCount);
        auswertung.setSignCount(signCount);
        auswertungDAO.save(auswertung);
    }


    /**
     * Migrates data from old accounting tables to the new tables
     * @param month
     * @param year
     * @param summariesByMandantId
     */
    @Transactional
    public void migrateOldAccoutingData(int month, int year, Map<String, AccountingSummary> summariesByMandantId) {
        for (Map.Entry<String, AccountingSummary> entry : summariesByMandantId.entrySet()) {
            // The month goes straight into GregorianCalendar, which counts months from 0, so (0,
            // 2020) gives January 15. Every entry in the map gets this same mid-month timestamp.
            migrateByDate(new GregorianCalendar(year, month, 15).getTime(), entry.getKey(), entry.getValue());
        }
    }

    private void migrateByDate(final Date timestamp, final String mandantenID, final AccountingSummary summary) {
        final AccountingDetails detailsFertig = summary.getDetailsFertig();
        final AccountingDetails detailsAbgeschlossen = summary.getDetailsDownload();
        final AccountingDetails detailsRest = summary.getDetailsErstellt();
        // Users and sessions are made distinct across all three buckets, so a session listed under
        // both Fertig and Download counts only once for the creation rows.
        final List<String> userList = getUniqueUsers(summary);
        final List<String> sessionList = getUniqueSessions(summary);

        if (detailsFertig.getNumVorgaenge() > 0 || detailsAbgeschlossen.getNumVorgaenge() > 0
                || detailsRest.getNumVorgaenge() > 0) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
            Log.jlog.info("Migrating '" + mandantenID + "' from " + simpleDateFormat.format(timestamp));
        }

        // Fertig and Download rows are written only for non-empty buckets, and each bucket uses
        // its own counts.
        if (detailsFertig.getNumVorgaenge() > 0) {
            migrateByDateAndStatus("AushaendigenFertig", timestamp, detailsFertig, mandantenID, userList);
        }

        if (detailsAbgeschlossen.getNumVorgaenge() > 0) {
            migrateByDateAndStatus("Abschliessen", timestamp, detailsAbgeschlossen, mandantenID, userList);
        }

        // The creation bucket stands for every distinct session, including the finished and
        // downloaded ones, because every session was created once.
        final AccountingDetails detailsGesamt = getMergedDetails(detailsFertig, detailsAbgeschlossen, detailsRest,
                userList, sessionList);

        if (detailsGesamt.getNumVorgaenge() > 0) {
            migrateByDateAndStatus("Erstellung", timestamp, detailsGesamt, mandantenID, userList);
        }
    }

    private AccountingDetails getMergedDetails(final AccountingDetails detailsFertig,
            final AccountingDetails detailsAbgeschlossen, final AccountingDetails detailsRest,
            final List<String> userList, final List<String> sessionList) {
        final AccountingDetails detailsGesamt = new AccountingDetails();

        // The Vorgang and user counts are distinct sizes, but signatures and documents are plain
        // sums over the buckets. For example, session A in Fertig and in Download plus session B
        // in Erstellt gives 2 Vorgaenge, yet A's documents are counted twice.
        detailsGesamt.setNumVorgaenge(sessionList.size());
        detailsGesamt.setNumUsers(userList.size());
        detailsGesamt.setNumSignatures(detailsRest.getNumSignatures() + detailsFertig.getNumSignatures()
                + detailsAbgeschlossen.getNumSignatures());
        detailsGesamt.setNumDocuments(detailsRest.getNumDocuments() + detailsFertig.getNumDocuments()
                + detailsAbgeschlossen.getNumDocuments());
        return detailsGesamt;
    }

    private List<String> getUniqueSessions(final AccountingSummary summary) {
        final AccountingDetails detailsFertig = summary.getDetailsFertig();
        final AccountingDetails detailsAbgeschlossen = summary.getDetailsDownload();
        final AccountingDetails detailsRest = summary.getDetailsErstellt();
        final Set<String> uniqueSessions = new HashSet<>();

        // A HashSet drops repeated session ids, and the list order that results has no meaning.
        for (final JSONSessionInput input : detailsFertig.getVorgaenge()) {
            uniqueSessions.add(input.getSessionid());
        }

        for (final JSONSessionInput input : detailsAbgeschlossen.getVorgaenge()) {
            uniqueSessions.add(input.getSessionid());
        }

        for (final JSONSessionInput input : detailsRest.getVorgaenge()) {
            uniqueSessions.add(input.getSessionid());
        }

        final List<String> sessionList = new ArrayList<>();
        sessionList.addAll(uniqueSessions);
        return sessionList;
    }

    private List<String> getUniqueUsers(final AccountingSummary summary) {
        final AccountingDetails detailsFertig = summary.getDetailsFertig();
        final AccountingDetails detailsAbgeschlossen = summary.getDetailsDownload();
        final AccountingDetails detailsRest = summary.getDetailsErstellt();
        final Set<String> uniqueUsers = new HashSet<>();
        uniqueUsers.addAll(detailsFertig.getUsers());
        uniqueUsers.addAll(detailsAbgeschlossen.getUsers());
        uniqueUsers.addAll(detailsRest.getUsers());
        final List<String> userList = new ArrayList<>();
        userList.addAll(uniqueUsers);
        return userList;
    }

    private void migrateByDateAndStatus(final String event, final Date timestamp, final AccountingDetails details,
            final String mandantenID, final List<String> userList) {

        int docNum = 0;
        int sigNum = 0;

        Log.jlog.info("Migrating status '" + event + "' with V/U/D/S: " + details.getNumVorgaenge() + "/"
                + details.getNumUsers() + "/" + details.getNumDocuments() + "/" + details.getNumSignatures());

        // Rows before the last one carry 0 documents and 0 signatures, and the last row carries
        // the bucket's full totals, so the sums over the rows equal the totals. For example, 3
        // Vorgaenge with 7 documents and 9 signatures give the rows (0,0), (0,0) and (7,9).
        for (int vorgangNumber = 0; vorgangNumber < details.getNumVorgaenge(); vorgangNumber++) {
            if (vorgangNumber == details.getNumVorgaenge() - 1L) {
                docNum = (int) details.getNumDocuments();
                sigNum = (int) details.getNumSignatures();
            }

            // Users are handed out by position in the shared distinct list, not by the user who
            // really owned each Vorgang.
            final String userID = getUserFromOldPool(userList, vorgangNumber);

            // A random UUID stands in for the session id, so each synthesized row gets its own id.
            storeAuswertung(event, mandantenID, userID, UUID.randomUUID().toString(), timestamp, docNum, sigNum);
        }

        Log.jlog.info("Finished migration of status" + event.toString());
    }

    // reuses the last user once the pool is exhausted
    private String getUserFromOldPool(final List<String> userList, final int vorgangNumber) {
        // With two users, Vorgang 0 gets the first user and Vorgaenge 1 and up get the second.
        // With an empty list, get(-1) throws an IndexOutOfBoundsException.
        if (userList.size() <= vorgangNumber) {
            return userList.get(userList.size() - 1);
        } else {
            return userList.get(vorgangNumber);
        }
    }

    public AccountingDAO getAccountingDAO() {
        return accountingDAO;
    }

    public AuswertungDAO getAuswertungDAO() {
        return auswertungDAO;
    }
}
