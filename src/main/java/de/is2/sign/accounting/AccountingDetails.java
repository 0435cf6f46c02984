/*
 * Accumulates counts over a series of sessions (JSONSessionInput). Each addVorgang call raises the
 * session count, adds the session's document count and the signature count computed by the passed
 * AuswertungUtils, and keeps the session in a list. Distinct user ids are kept in an
 * insertion-ordered set, and numUsers mirrors that set's size.
 */
package de.is2.sign.accounting;

import de.is2.signcentral.service.vorgang.rest.json.JSONDocumentInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Details of Accounting
 *
 *
 */
public class AccountingDetails {
    protected long numVorgaenge;
    protected long numDocuments;
    protected long numSignatures;
    /**
     * Mirrors users.size() and is refreshed only by addVorgang, so a value written through
     * setNumUsers can disagree with the set until the next addVorgang.
     */
    protected long numUsers;
    protected Set<String> users = new LinkedHashSet<>();
    protected List<JSONSessionInput> vorgaenge = new ArrayList<>();

    /**
     * Example: three calls with user ids a, b and a give numVorgaenge 3 and numUsers 2, while
     * documents and signatures add up across all three sessions.
     */
    public void addVorgang(JSONSessionInput vorgang, AuswertungUtils utils) {
        numVorgaenge++;
        updateUsers(vorgang);
        final List<JSONDocumentInput> docs = vorgang.getDocuments();
        numDocuments += docs.size();
        numSignatures += utils.getNumSignatures(docs);
        vorgaenge.add(vorgang);
    }

    /**
     * private business methods.
     */

    private void updateUsers(JSONSessionInput vorgang) {
        // A repeated id leaves the set unchanged, so that user is counted once.
        users.add(vorgang.getUserid());
        numUsers = users.size();
    }

    public long getNumVorgaenge() {
        return numVorgaenge;
    }

    public void setNumVorgaenge(long numVorgaenge) {
        this.numVorgaenge = numVorgaenge;
    }

    public long getNumDocuments() {
        return numDocuments;
    }

    public void setNumDocuments(long numDocuments) {
        this.numDocuments = numDocuments;
    }

    public long getNumSignatures() {
        return numSignatures;
    }

    public void setNumSignatures(long numSignatures) {
        this.numSignatures = numSignatures;
    }

    public long getNumUsers() {
        return numUsers;
    }

    public void setNumUsers(long numUsers) {
        this.numUsers = numUsers;
    }

    public Set<String> getUsers() {
        return users;
    }

    public void setUsers(Set<String> users) {
        this.users = users;
    }

    public List<JSONSessionInput> getVorgaenge() {
        return vorgaenge;
    }

    public void setVorgaenge(List<JSONSessionInput> vorgaenge) {
        this.vorgaenge = vorgaenge;
    }
}
