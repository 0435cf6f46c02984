package de.is2.sign.accounting;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.AccountingDaten;
import de.is2.sign.service.model.accessor.AccountingTraversalCallBack;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONStatusChangeInput;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation class of {@link AccountingTraversalCallBack}.
 */
@Component
public class AccountingTraversalCallBackImpl implements AccountingTraversalCallBack {

    /**
     * The Constant APPENDED_TO_DUPLICATE_MANDANTENID.
     */
    public static final String APPENDED_TO_DUPLICATE_MANDANTENID = " ";

    /** The in sign central api mapper. */
    @Autowired
    private InSignCentralAPIMapper inSignCentralAPIMapper;

    /** The auswertung utils. */
    @Autowired
    private AuswertungUtils auswertungUtils;

    /** The summariesby mandanten id. */
    private Map<String, AccountingSummary> summariesbyMandantenID = new HashMap<>();

    /** The summary gesamt. */
    private AccountingSummary summaryGesamt = null;

    /** The summary unassigned. */
    private AccountingSummary summaryUnassigned = null;

    /*
     * (non-Javadoc)
     *
     * @see
     * de.is2.sign.service.model.accessor.AccountingTraversalCallBack#call(de.is2.sign.service.
     * model.AccountingDaten, java.util.Date, java.util.Date)
     */
    @Override
    public void call(final AccountingDaten data, final Date start, final Date end) throws IOException {
        // Left unassigned by the try below; a load failure returns before the field is read.
        final JSONSessionInput jsonData;

        // A record that can't be parsed is logged and skipped, so one bad entry does not abort the
        // traversal over the remaining records.
        try {
            jsonData = inSignCentralAPIMapper.loadSessionInput(data);
        } catch (final Exception e) {
            Log.jlog.error("Fehler beim Einlesen von Accounting-Daten für Auswertung", e);
            return;
        }

        // Sessions whose latest status change falls outside start..end are not counted at all.
        if (notActiveInInterval(jsonData, start, end)) {
            return;
        }

        // Both flags are computed once and reused for the tenant summary and the overall summary,
        // so both receive the same buckets.
        final boolean isAbgeschlossenAlt = auswertungUtils.isAbgeschlossenAlt(jsonData);
        final boolean isAbgeschlossenTechnisch = auswertungUtils.isAbgeschlossenTechnisch(jsonData);

        // A null tenant ID goes to the unassigned summary instead of a map key.
        final AccountingSummary summaryMandant = getOrCreateMandantenSummary(data.getMandantenID());

        // Each session is counted twice: once for its tenant (or unassigned) and once in the
        // overall total.
        addVorgangToSummary(summaryMandant, jsonData, isAbgeschlossenAlt, isAbgeschlossenTechnisch);
        addVorgangToSummary(getOrCreateSummaryGesamt(), jsonData, isAbgeschlossenAlt, isAbgeschlossenTechnisch);

    }

    /**
     * Gets the or create mandanten summary.
     *
     * @param idMandant the id mandant
     * @return the or create mandanten summary
     */
    private AccountingSummary getOrCreateMandantenSummary(final String idMandant) {
        // Null IDs never enter the map; an empty string is still a normal key.
        if (null != idMandant) {
            AccountingSummary mandantenSummary = summariesbyMandantenID.get(idMandant);

            if (null == mandantenSummary) {
                mandantenSummary = new AccountingSummary();
                summariesbyMandantenID.put(idMandant, mandantenSummary);
            }

            return mandantenSummary;
        }
        return getOrCreateSummaryUnassigned();
    }

    /**
     * Gets the or create summary unassigned.
     *
     * @return the or create summary unassigned
     */
    private AccountingSummary getOrCreateSummaryUnassigned() {
        // Created lazily, so getResults can tell whether any session was unassigned.
        if (!hasSummaryUnassigned()) {
            summaryUnassigned = new AccountingSummary();
        }

        return summaryUnassigned;
    }

    /**
     * Gets the or create summary gesamt.
     *
     * @return the or create summary gesamt
     */
    private AccountingSummary getOrCreateSummaryGesamt() {
        // Stays null until the first counted session, so result() returns null before that.
        if (!hasSummaryGesamt()) {
            summaryGesamt = new AccountingSummary();
        }

        return summaryGesamt;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.is2.sign.service.model.accessor.AccountingTraversalCallBack#result()
     */
    @Override
    public AccountingSummary result() {
        // Only the overall total; per-tenant summaries come from getResults.
        return summaryGesamt;
    }

    /**
     * Adds the vorgang to summary.
     *
     * @param summary the summary
     * @param vorgang the vorgang
     * @param isAbgeschlossenAlt the is abgeschlossen alt
     * @param isAbgeschlossenTechnisch the is abgeschlossen technisch
     */
    private void addVorgangToSummary(final AccountingSummary summary, final JSONSessionInput vorgang,
            final boolean isAbgeschlossenAlt, final boolean isAbgeschlossenTechnisch) {
        // A session with both status changes is counted in both the finished and the download
        // bucket.
        if (isAbgeschlossenAlt) {
            summary.getDetailsFertig().addVorgang(vorgang, auswertungUtils);
        }

        if (isAbgeschlossenTechnisch) {
            summary.getDetailsDownload().addVorgang(vorgang, auswertungUtils);
        }

        // Created bucket holds only sessions with neither closing status, so the three buckets
        // never all count one session.
        if (!isAbgeschlossenAlt && !isAbgeschlossenTechnisch) {
            summary.getDetailsErstellt().addVorgang(vorgang, auswertungUtils);
        }
    }

    /**
     * Not active in interval.
     *
     * @param jsonData the json data
     * @param start the start
     * @param end the end
     * @return true, if successful
     */
    protected boolean notActiveInInterval(final JSONSessionInput jsonData, final Date start, final Date end) {
        // Returns true (inactive) for sessions with no status changes or only undated ones.
        final List<JSONStatusChangeInput> statusChanges = jsonData.getStatusChanges();

        if (statusChanges == null || statusChanges.isEmpty()) {
            return true;
        }

        Date latest = null;

        // Takes the newest dated change; list order does not matter.
        for (final JSONStatusChangeInput statusChange : statusChanges) {
            final Date date = statusChange.getTime();

            if (date != null) {
                if (latest == null || date.after(latest)) {
                    latest = date;
                }
            }
        }

        // Bounds are inclusive: a latest time equal to start or end counts as active.
        if (latest == null || latest.before(start) || latest.after(end)) {
            return true;
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.is2.sign.service.model.accessor.AccountingTraversalCallBack#getResults()
     */
    @Override
    public Map<String, AccountingSummary> getResults() {
        // Returns the live map, not a copy; resetResults then replaces the field, so the caller
        // keeps this map exclusively.
        final Map<String, AccountingSummary> result = summariesbyMandantenID;
        final String idSummaryUnassigned = "unassigned";

        boolean hasMandantenSummaries = !result.isEmpty();

        // The unassigned entry is added only when at least one tenant summary exists.
        if (hasMandantenSummaries && hasSummaryUnassigned()) {
            addButDontOverwrite(result, idSummaryUnassigned, getOrCreateSummaryUnassigned());
        }

        // The overall total is keyed by the installation ID, which may collide with a tenant ID;
        // addButDontOverwrite handles that.
        final String idSummaryGesamt = inSignCentralAPIMapper.getInstallationID();

        if (hasSummaryGesamt()) {
            addButDontOverwrite(result, idSummaryGesamt, getOrCreateSummaryGesamt());
        }
        // After reset, unassigned and overall are non-null empty summaries, so the next getResults
        // includes them even if nothing was counted.
        resetResults();
        return result;
    }

    /**
     * Adds the but dont overwrite.
     *
     * @param result the result
     * @param idSummary the id summary
     * @param summary the summary
     */
    private void addButDontOverwrite(final Map<String, AccountingSummary> result, final String idSummary,
            final AccountingSummary summary) {

        // On a key clash the existing entry is moved, not dropped: e.g. tenant "abc" becomes "abc
        // " (one space appended per further clash) and the new summary takes "abc".
        if (result.containsKey(idSummary)) {
            final AccountingSummary summaryWithSameName = result.remove(idSummary);
            final StringBuilder newIdForMandantenSummary = new StringBuilder(idSummary);
            do {
                newIdForMandantenSummary.append(APPENDED_TO_DUPLICATE_MANDANTENID);
            } while (result.containsKey(newIdForMandantenSummary.toString()));

            result.put(newIdForMandantenSummary.toString(), summaryWithSameName);
        }

        result.put(idSummary, summary);
    }

    /**
     * Checks for summary gesamt.
     *
     * @return true, if successful
     */
    private boolean hasSummaryGesamt() {
        return summaryGesamt != null;
    }

    /**
     * Checks for summary unassigned.
     *
     * @return true, if successful
     */
    private boolean hasSummaryUnassigned() {
        return summaryUnassigned != null;
    }

    /**
     * Reset results.
     */
    private void resetResults() {
        // Fresh map so the one just returned is no longer mutated by later calls.
        summariesbyMandantenID = new HashMap<>();
        summaryUnassigned = new AccountingSummary();
        summaryGesamt = new AccountingSummary();
    }

    /**
     * Gets the in sign central api mapper.
     *
     * @return the in sign central api mapper
     */
    public InSignCentralAPIMapper getInSignCentralAPIMapper() {
        return inSignCentralAPIMapper;
    }

    /**
     * Gets the auswertung utils.
     *
     * @return the auswertung utils
     */
    public AuswertungUtils getAuswertungUtils() {
        return auswertungUtils;
    }
}
