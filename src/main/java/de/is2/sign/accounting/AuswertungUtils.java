package de.is2.sign.accounting;

import de.is2.signcentral.service.vorgang.rest.json.JSONDocumentInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONSignatureInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONStatusChangeInput;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Helpers for evaluating the status changes and documents of accounting data.
 */
@Component
public class AuswertungUtils {

    /**
     * Checks if is abgeschlossen alt.
     *
     * @param jsonData the json data
     * @return true, if is abgeschlossen alt
     */
    public boolean isAbgeschlossenAlt(final JSONSessionInput jsonData) {
        // Throws if the session has no status-change list; findStatusChangeWithId does not accept
        // null.
        final List<JSONStatusChangeInput> changes = jsonData.getStatusChanges();
        // True if any change has this ID, regardless of its time.
        final JSONStatusChangeInput abschluss = findStatusChangeWithId(changes, "AushaendigenFertig");
        if (abschluss != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks if is abgeschlossen technisch.
     *
     * @param jsonData the json data
     * @return true, if is abgeschlossen technisch
     */
    public boolean isAbgeschlossenTechnisch(final JSONSessionInput jsonData) {
        final List<JSONStatusChangeInput> changes = jsonData.getStatusChanges();
        final JSONStatusChangeInput abschluss = findStatusChangeWithId(changes, "Abschliessen");
        if (abschluss != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the num signatures.
     *
     * @param documents the documents
     * @return the num signatures
     */
    public int getNumSignatures(final List<JSONDocumentInput> documents) {
        // Null signature sets count as zero; a null document list throws.
        int numSignatures = 0;
        for (final JSONDocumentInput doc : documents) {
            final Set<JSONSignatureInput> signatures = doc.getSignatures();
            final int docSignaturcnt = (signatures != null) ? signatures.size() : 0;
            numSignatures += docSignaturcnt;
        }
        return numSignatures;
    }

    /**
     * Find status change date with id.
     *
     * @param changes the changes
     * @param id the id
     * @return the date
     */
    public Date findStatusChangeDateWithId(final List<JSONStatusChangeInput> changes, final String id) {
        // Returns null both when no change matches and when the match has no time.
        final JSONStatusChangeInput statusChange = findStatusChangeWithId(changes, id);
        if (statusChange != null) {
            return statusChange.getTime();
        }
        return null;
    }

    /**
     * Find status change with id.
     *
     * @param changes the changes
     * @param id the id
     * @return the JSON status change input
     */
    public JSONStatusChangeInput findStatusChangeWithId(final List<JSONStatusChangeInput> changes, final String id) {
        // First match wins; a null list throws, and a null change ID never matches.
        for (final JSONStatusChangeInput change : changes) {
            if (id.equals(change.getStatusChange())) {
                return change;
            }
        }
        return null;
    }

}
