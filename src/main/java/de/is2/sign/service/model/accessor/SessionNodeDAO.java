/*
 * Records in the database which node serves each session, as SessionNode rows addressed by session
 * ID. Rows are found by session ID, by one of the semicolon-separated pairing codes, by a user's
 * secure token or by customer ID. When several rows qualify, the most recently touched one wins.
 * Every successful lookup and every field update also rewrites the row's touched timestamp through
 * touch, so recently used sessions sort first. cleanUp deletes the rows that name this worker
 * while load balancing is active.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.util.BalancingCookieHelper;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("unchecked")
@Component
@Scope("singleton")
public class SessionNodeDAO {

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    @Transactional
    public void save(SessionNode sessionNode) {
        long start = System.currentTimeMillis();
        // Locking the entity object keeps two threads saving the same instance from both running
        // the existence check and the persist at once.
        synchronized (sessionNode) {
            sessionNode.touch();
            // persist is used only for a new ID and merge otherwise. For an existing row,
            // findNodeForSession has already updated the stored touched time before the merge
            // writes the entity.
            if (findNodeForSession(sessionNode.getId()) == null) {
                getEm().persist(sessionNode);
            } else {
                getEm().merge(sessionNode);
            }
            Log.jlog.debug("Persisting session node took " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    @Transactional
    public SessionNode findNodeForSession(String sessionid) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading SessionNode from Database sessionid:" + sessionid);
        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<SessionNode> query = cb.createQuery(SessionNode.class);
        Root<SessionNode> sm = query.from(SessionNode.class);

        // Equality on the ID column; if more than one row matched, only the first in result order
        // is used.
        List<SessionNode> result = getEm().createQuery(query.where(cb.equal(sm.get("id"), sessionid))).getResultList();

        if (result.isEmpty()) {
            return null;
        }
        // Refreshes the stored timestamp as a side effect of the read. The returned entity object
        // is not updated, because a bulk JPQL update bypasses the persistence context.
        touch(result.get(0).getId());
        Log.jlog.debug("Loading sessionNode took " + (System.currentTimeMillis() - start)
                + "ms, node is " + result.get(0).getNode());
        return result.get(0);
    }

    @Transactional
    public SessionNode findNodeForPairingCode(String pairingCode) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading SessionNode from Database pairingCode:" + pairingCode);
        // Null or empty codes return null before any query is run; the debug line above has
        // already logged the code.
        if (pairingCode == null || pairingCode.isEmpty()) {
            return null;
        }
        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<SessionNode> query = cb.createQuery(SessionNode.class);
        Root<SessionNode> sm = query.from(SessionNode.class);

        // The code is escaped and wrapped in % signs, with backslash declared as the escape
        // character. It then matches as a literal substring of the stored list; for example the
        // code 12_4 becomes %12\_4%.
        List<SessionNode> result = getEm().createQuery(query.where(cb.like(sm.<String>get("pairingCode"),
                "%" + escapeLikePattern(pairingCode) + "%", '\\'))).getResultList();

        if (result.isEmpty()) {
            return null;
        }

        // the LIKE query may also hit nodes that merely contain the code; pick the exact match
        SessionNode match = null;
        for (SessionNode sessionNode : result) {
            if (containsPairingCode(sessionNode.getPairingCode(), pairingCode)) {
                match = sessionNode;
                break;
            }
        }
        if (match == null) {
            return null;
        }
        touch(match.getId());
        Log.jlog.debug("Loading sessionNode took " + (System.currentTimeMillis() - start)
                + "ms, node is " + match.getNode());
        return match;
    }

    @Transactional
    public SessionNode findNodeForSecureToken(String secureToken) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading SessionNode from Database with secureToken");

        // Joins each session's user to that user's mobile entries and keeps the sessions whose
        // user has a mobile entry with this ID. Rows are ordered newest touched first, and at most
        // one is returned.
        String selectQuery = "SELECT sn FROM sessionnode sn, userstable ut JOIN ut.mobileListe m "
                + "WHERE sn.userID = ut.id AND m.id = :secureToken ORDER BY sn.touched DESC";
        TypedQuery<SessionNode> query = getEm().createQuery(selectQuery, SessionNode.class);
        query.setParameter("secureToken", secureToken);
        query.setMaxResults(1);
        List<SessionNode> result = query.getResultList();

        if (result.size() > 0) {
            touch(result.get(0).getId());
            Log.jlog.debug("Loading sessionNode took " + (System.currentTimeMillis() - start) + "ms, node is " + result.get(0).getNode());
            return result.get(0);
        }

        return null;
    }

    @Transactional
    public SessionNode findNodeForCustomerID(String customerID) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading SessionNode from Database with customerID");

        // Returns the most recently touched session carrying this customer ID; older sessions with
        // the same ID are ignored.
        String selectQuery = "SELECT sn FROM sessionnode sn WHERE sn.customerID = :customerID ORDER BY sn.touched DESC";
        TypedQuery<SessionNode> query = getEm().createQuery(selectQuery, SessionNode.class);
        query.setParameter("customerID", customerID);
        query.setMaxResults(1);
        List<SessionNode> result = query.getResultList();

        if (result.size() > 0) {
            touch(result.get(0).getId());
            Log.jlog.debug("Loading sessionNode took " + (System.currentTimeMillis() - start) + "ms, node is " + result.get(0).getNode());
            return result.get(0);
        }

        return null;
    }

    @Transactional
    public int updatePairingCode(String sessionid, String pairingCodes) {
        Query query = getEm().createQuery("update sessionnode set pairingCode=:pairingCode where id=:id");
        query.setParameter("pairingCode", pairingCodes);
        query.setParameter("id", sessionid);
        // touch runs as its own update before this one, and both share the caller's transaction.
        // The returned count comes from the pairing-code update only, so an unknown session gives
        // 0.
        touch(sessionid);

        return query.executeUpdate();
    }

    @Transactional
    public int addCustomerID(String sessionid, String customerID) {
        Query query = getEm().createQuery("update sessionnode set customerID=:customerID where id=:id");
        query.setParameter("customerID", customerID);
        query.setParameter("id", sessionid);
        touch(sessionid);

        return query.executeUpdate();
    }

    public int touch(String sessionid) {
        Query query = getEm().createQuery("update sessionnode set touched=:touched where id=:id");
        query.setParameter("touched", new Date());
        query.setParameter("id", sessionid);

        return query.executeUpdate();
    }

    @Transactional
    public int remove(String sessionid) {
        Log.jlog.info("SessionNodeDAO.remove");
        long start = System.currentTimeMillis();
        String selectQuery = "DELETE FROM sessionnode s WHERE id=:sessionid";
        Query query = getEm().createQuery(selectQuery);
        query.setParameter("sessionid", sessionid);
        int counter = query.executeUpdate();
        // Duration in whole seconds by integer division, so 1500 ms is logged as 1 sec.
        long took = (int) ((System.currentTimeMillis() - start) / 1000);
        Log.jlog.info("SessionNodeDAO.remove deleted " + counter + " session and took " + took + " sec.");
        return counter;
    }

    @Transactional
    public int modify(String sessionid, String node) {
        // Moves the session to another node by overwriting its node value; returns the number of
        // rows changed, 0 for an unknown session.
        Query query = getEm().createQuery("update sessionnode set node=:node where id=:id");
        query.setParameter("node", node);
        query.setParameter("id", sessionid);
        touch(sessionid);

        return query.executeUpdate();
    }

    /**
     * @param userName
     *            Benutzer, für den der MRU Node (Most Recently Used) zurückgegeben werden soll
     * @return Node oder null
     */
    public String findMRUSessionNodeForUser(String userName) {
        // Descending order with max one row returns the most recently touched session. No
        // @Transactional; a read needs none.
        TypedQuery<SessionNode> query = getEm().createQuery("SELECT s FROM sessionnode s WHERE userid=:userid order by touched DESC", SessionNode.class);
        query.setParameter("userid", userName);
        query.setMaxResults(1);

        List<SessionNode> sessions = query.getResultList();
        // Null when the user has no session row; with max results 1, any existing row gives a size
        // of exactly 1.
        return sessions != null && sessions.size() == 1 ? sessions.get(0).getNode() : null;
    }

    /**
     * Entferne alle alten SessionNode Einträge für mich
     */
    @Transactional
    public synchronized void cleanUp() {
        // Does nothing unless balancing is active. Otherwise it deletes every row whose node
        // equals this worker's ID, whatever its age, and synchronized keeps two cleanups on this
        // instance from overlapping.
        if (getBalancingCookieHelper().isBalancingActive()) {
            Log.jlog.info("Starting SessionNodeDAO cleanup");
            Query query = getEm().createQuery("delete from sessionnode where node=:node");
            query.setParameter("node", balancingCookieHelper.getWorkerID());
            int count = query.executeUpdate();
            Log.jlog.info("Finished SessionNodeDAO cleanup, removed " + count + " old entries");
        }
    }

    private static String escapeLikePattern(String value) {
        // Backslashes must be doubled first. If % or _ were escaped first, the later step would
        // double the added backslash and \% would turn back into a literal backslash plus a
        // wildcard; for example a%b becomes a\%b.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Tests exact membership in the stored list split on semicolons. For example, stored 1234;5678
     * matches 5678 but not 234, although both pass the LIKE query.
     */
    private static boolean containsPairingCode(String storedCodes, String pairingCode) {
        if (storedCodes == null) {
            return false;
        }
        for (String code : storedCodes.split(";")) {
            if (pairingCode.equals(code)) {
                return true;
            }
        }
        return false;
    }

    public EntityManager getEm() {
        return em;
    }

    public BalancingCookieHelper getBalancingCookieHelper() {
        return balancingCookieHelper;
    }
}
