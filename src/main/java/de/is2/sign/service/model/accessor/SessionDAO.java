/*
 * Stores, loads, searches and deletes Session entities and a few related records through a
 * container-injected EntityManager. The load methods run a criteria query on one or two columns
 * and pass the first hit through InSignSessionFactory.postLoadSession before returning it. save
 * either persists a new entity or merges an existing one, then copies transient state onto the
 * merged copy. The search overloads each build a SessionSearchFilter and funnel into
 * findSessions(filter), which projects columns into SessionInfo objects. Bulk deletions select ids
 * ten at a time and hand each batch to SessionCleanUp until no ids remain.
 */
package de.is2.sign.service.model.accessor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.ImageStorage;
import de.is2.sign.service.model.MailData_;
import de.is2.sign.service.model.QESData_;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable_;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.SessionTemplate;
import de.is2.sign.service.model.Session_;
import de.is2.sign.service.model.StatusData;
import de.is2.sign.service.model.User;
import de.is2.sign.service.rest.ProcessStepEventIDs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SessionDAO implements ISessionDAO {

    /**
     * Container-managed EntityManager; getEm() and the direct uses of em further down both refer
     * to this one field.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Used by every load path and by the merge branch of save to run postLoadSession on the entity
     * that is handed back to callers.
     */
    @Autowired
    @Qualifier("inSignSessionFactory")
    private InSignSessionFactory inSignSessionFactory;

    @Autowired
    @Transient
    private transient SessionSemaphore sema;

    /**
     * Performs the actual removal of each batch of session ids collected by deleteSlowAndSave.
     */
    @Autowired
    SessionCleanUp sessionCleanUp;

    /**
     * Because of rollbackFor = Exception.class, checked exceptions roll the transaction back as
     * well, including the PersistenceException thrown for incomplete documents.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Session save(Session session) {
        // Sessions flagged never-persist are returned unchanged and never touch the database.
        if (session.isNeverPersist()) return session;
        //fix broken session ohne docs trotz doc uploads
        if (checkSession_Docs_inconsistent(session)) throw new PersistenceException("Documents inconsistent (error in upload)");
        Session sessionnew;
        long start = System.currentTimeMillis();
        Log.jlog.debug("Persisting session " + session.getId());
        // A null dbid means the entity has never been stored, so persist attaches this same
        // instance and it is returned without the post-load steps below.
        if (session.getDbid() == null) {
            getEm().persist(session);
        } else {
            // prePersist failures are only logged, so the merge still runs with whatever config
            // state exists at that point.
            try {
                session.getSessionConfigMutable().prePersist();
            } catch (Exception e) {
                Log.jlog.error("error during prepersist", e);
            }
            try {
                // Refreshes the signature and form-field counters that findSessions and readStatus
                // later read straight from the table; a failure here is logged and the merge goes
                // ahead.
                session.calculateNumberOfSignaturesAndFormFieldsForDB();
            } catch (Exception e) {
                Log.jlog.error("error during prepersist. calc number of signatures.", e);
            }
            // merge returns a separate managed copy, so from here on every later step works on
            // sessionnew, and the caller receives that copy instead of the argument.
            sessionnew = getEm().merge(session);
            //copy transient data back:
            sessionnew.setUserNotificationService(session.getUserNotificationService());
            sessionnew.setSpringSessionID(session.getSpringSessionID());
            sessionnew.setWaitingsignclients(session.getWaitingsignclients());
            sessionnew.setActiveDocID(session.getActiveDocID());
            getInSignSessionFactory().postLoadSession(sessionnew);
            //dirty trick to transfer the changed ref to a new obj
            sessionnew.getSessionConfigMutable().setPropertiesJson(session.getSessionConfigMutable().getPropertiesJson());
            try {
                sessionnew.getSessionConfigMutable().postLoad();
            } catch (Exception e) {
                Log.jlog.error(e);
            }
            // Callers must keep using the returned reference, because the argument is no longer
            // the managed instance.
            session = sessionnew;
        }
        long took = (System.currentTimeMillis() - start);
        Log.jlog.debug("Persisting session took " + took + "ms");
        return session;
    }

    @Transactional
    private boolean checkSession_Docs_inconsistent(Session session) {
        Set<Document> documentList = session.getDocumentList();
        for (Document doc : documentList) {
            if (!doc.getDocumentStorage().isComplete()) return true;
        }
        return false;
    }

    @Override
    @Transactional
    public void detach(Session session) {
        getEm().detach(session);
    }

    @Transactional
    public Set<SessionTemplate> findTemplateByUserAndShare(String user, Collection<String> shares) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Finding Templates from Database for user: " + user + " or shares " + StringUtils.join(shares, ","));

        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<Tuple> query = cb.createQuery(Tuple.class);
        Root<Session> sm = query.from(Session.class);
        // The left join on share yields one tuple per template and share pair, plus one tuple with
        // a null share for templates that have none; tupleToSession folds these back into one
        // object each.
        CriteriaQuery<Tuple> q = query.multiselect(sm.get(Session_.id),
                sm.get(Session_.displayname),
                sm.get(Session_.user), sm.join(Session_.share, JoinType.LEFT))
                .distinct(true)
                .where(cb.equal(sm.get(Session_.isTemplate), true),
                        cb.or(cb.equal(sm.get("user"), user), sm.join("share", JoinType.LEFT).in(shares)));
        List<Tuple> res = getEm().createQuery(q).getResultList();
        long took = (System.currentTimeMillis() - start);
        Log.jlog.debug("Searching shares took " + took + " ms");
        return tupleToSession(res);
    }

    /**
     * Groups tuples by session id (index 0), taking id, display name and owner from the first
     * tuple seen for that id. For example, (s1,"Form","u",A) and (s1,"Form","u",B) become one
     * SessionTemplate s1 with share {A,B}.
     */
    public Set<SessionTemplate> tupleToSession(List<Tuple> tuples) {
        HashMap<String, SessionTemplate> map = new HashMap();
        for (Tuple tuple : tuples) {
            SessionTemplate info = map.get(tuple.get(0));
            if (info == null) {
                info = new SessionTemplate();
                info.setSessionid((String) tuple.get(0));
                info.setDisplayName((String) tuple.get(1));
                info.setOwner((String) tuple.get(2));
                map.put(info.getSessionid(), info);
            }
            // A null share column leaves share null, not an empty set, when a template has no
            // shares.
            if (tuple.get(3) != null) {
                if (info.getShare() == null) {
                    info.setShare(new HashSet());
                }
                info.getShare().add((String) tuple.get(3));
            }
        }
        // Iteration order follows the HashMap, not the order of the query result.
        return new LinkedHashSet(map.values());

    }

    @Override
    @Transactional
    public Session loadbySessionID(String sessionid) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading Session from Database sessionid:" + sessionid);

        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<Session> query = cb.createQuery(Session.class);
        Root<Session> sm = query.from(Session.class);
        List<Session> result = getEm().createQuery(query.where(cb.equal(sm.get("id"), sessionid))).getResultList();

        if (result.isEmpty()) {
            return null;
        }

        long took = (System.currentTimeMillis() - start);
        Log.jlog.debug("Loading session took " + took + "ms");

        // Only the first result is post-processed and returned; any further rows with the same id
        // are ignored.
        getInSignSessionFactory().postLoadSession(result.get(0));
        return result.get(0);
    }

    @Override
    @Transactional
    public Session loadbyTAN(String tan) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading Session from Database tan:" + tan);

        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<Session> query = cb.createQuery(Session.class);
        Root<Session> sm = query.from(Session.class);
        List<Session> result = getEm().createQuery(query.where(cb.equal(sm.get("transaktionsnummer"), tan))).getResultList();

        if (result.isEmpty()) {
            return null;
        }
        getInSignSessionFactory().postLoadSession(result.get(0));
        long took = (System.currentTimeMillis() - start);
        Log.jlog.debug("Loading session took " + took + "ms");
        return result.get(0);
    }

    @Override
    @Transactional
    public Session loadbyTANOrSessionID(String tan_or_sessionid) {
        long start = System.currentTimeMillis();
        Log.jlog.debug("Loading Session from Database:" + tan_or_sessionid);

        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<Session> query = cb.createQuery(Session.class);
        Root<Session> sm = query.from(Session.class);

        // If one row's TAN equals another row's id, both match, and result.get(0) picks whichever
        // the database returns first, since no ordering is given.
        List<Session> result = getEm().createQuery(query.where(cb.or(cb.equal(sm.get("transaktionsnummer"), tan_or_sessionid), cb.equal(sm.get("id"), tan_or_sessionid)))).getResultList();

        if (result.isEmpty()) {
            return null;
        }

        getInSignSessionFactory().postLoadSession(result.get(0));
        long took = (System.currentTimeMillis() - start);
        Log.jlog.debug("Loading session took " + took + "ms");
        return result.get(0);
    }

    @Transactional
    public Collection<SessionInfo> findSessions(SessionSearchFilter filter) {
        Log.jlog.debug("Loading SessionInfo from database for user " + filter.getUser());
        CriteriaBuilder builder = getEm().getCriteriaBuilder();
        CriteriaQuery<Tuple> criteria = builder.createTupleQuery();

        Root<Session> sessionRoot = criteria.from(Session.class);
        // The qesdata, maildata and sessionConfigMutable associations are joined as LEFT joins.
        sessionRoot.join(Session_.qesdata, JoinType.LEFT);
        sessionRoot.join(Session_.maildata, JoinType.LEFT);
        sessionRoot.join(Session_.sessionConfigMutable, JoinType.LEFT);
        // Each column gets an alias so the loop below can read values by name instead of by
        // position.
        CriteriaQuery<Tuple> select = criteria.multiselect(
                sessionRoot.get(Session_.id).alias("id"),
                sessionRoot.get(Session_.user).alias("user"),
                sessionRoot.get(Session_.displayname).alias("displayname"),
                sessionRoot.get(Session_.displaycustomer).alias("displaycustomer"),
                sessionRoot.get(Session_.processStep).alias("processStep"),
                sessionRoot.get(Session_.transaktionsnummer).alias("transaktionsnummer"),
                sessionRoot.get(Session_.sucessfullyCompleted).alias("sucessfullyCompleted"),
                sessionRoot.get(Session_.markedAsDeleted).alias("markedAsDeleted"),
                sessionRoot.get(Session_.extern).alias("extern"),
                sessionRoot.get(Session_.initalCreation).alias("initalCreation"),
                sessionRoot.get(Session_.touched).alias("touched"),
                sessionRoot.get(Session_.sessionConfigMutable).get(SessionConfigMutable_.smsVersandEnabled).alias("smsVersandEnabled"),
                sessionRoot.get(Session_.sessionConfigMutable).get(SessionConfigMutable_.externEnabled).alias("externEnabled"),
                sessionRoot.get(Session_.numberOfSignatures).alias("numberOfSignatures"),
                sessionRoot.get(Session_.numberOfSignaturesNeeded).alias("numberOfSignaturesNeeded"),
                sessionRoot.get(Session_.numberOfSignaturesNeededDone).alias("numberOfSignaturesNeededDone"),
                sessionRoot.get(Session_.numberOfSignaturesNeededWithOptional).alias("numberOfSignaturesNeededWithOptional"),
                sessionRoot.get(Session_.numberOfFormFields).alias("numberOfFormFields"),
                sessionRoot.get(Session_.numberOfFormFieldsFilled).alias("numberOfFormFieldsFilled"),
                sessionRoot.get(Session_.touchedextern).alias("touchedextern"),
                sessionRoot.get(Session_.maildata).get(MailData_.empfaengerExtern).alias("empfaengerExtern"),
                sessionRoot.get(Session_.isOffline).alias("isOffline"),
                sessionRoot.get(Session_.offlineAvailable).alias("offlineAvailable"),
                sessionRoot.get(Session_.offlinePairingCode).alias("offlinePairingCode"),
                sessionRoot.get(Session_.ausgehaendigtOriginal).alias("ausgehaendigtOriginal"),
                sessionRoot.get(Session_.didReminder).alias("didReminder"),
                sessionRoot.get(Session_.lastModified).alias("lastModified"),
                sessionRoot.get(Session_.qesdata).get(QESData_.data).alias("qesdata"),
                sessionRoot.get(Session_.multipleUsers).alias("multipleUsers"),
                sessionRoot.get(Session_.customInfo).alias("customInfo")
        );
        //create predicates for all parameter from filter; combine with 'and'
        select.where(
                builder.and(filter.where(builder, sessionRoot))
        );

        Query querySessionInfo
                = getEm().createQuery(select);
        //process query and create SessionInfo objects
        List<Tuple> sessions = querySessionInfo.getResultList();
        List<SessionInfo> ret = new LinkedList<>();
        for (Tuple session : sessions) {
            SessionInfo info = new SessionInfo();
            info.setSessionid(session.get("id").toString());
            info.setSessionid(session.get("id", String.class));
            info.setUser(session.get("user", String.class));
            info.setDisplayname(session.get("displayname", String.class));
            info.setDisplaycustomer(session.get("displaycustomer", String.class));

            // A missing process step is reported as ProcessStepEventIDs.none instead of null.
            info.setProcessStep((session.get("processStep", String.class) != null) ? session.get("processStep", String.class) : ProcessStepEventIDs.none.toString());
            info.setTransaktionsnummer(session.get("transaktionsnummer", String.class));
            info.setCompleted(session.get("sucessfullyCompleted", Boolean.class));
            info.setMarkedAsDeleted(session.get("markedAsDeleted", Boolean.class));
            info.setExtern(session.get("extern", Boolean.class));
            // qesdata arrives as raw JSON bytes; isInQES(Object) reads the inQes flag from it.
            info.setInQes(isInQES(session.get("qesdata", Object.class)));
            info.setOffline(session.get("isOffline", Boolean.class));
            info.setOfflineAvailable(session.get("offlineAvailable", Boolean.class));
            // A null pairing code becomes an empty string so SessionInfo never carries null here.
            info.setOfflineToken(((session.get("offlinePairingCode", String.class) != null) ? session.get("offlinePairingCode", String.class) : ""));

            info.setSmsVersandEnabled(session.get("smsVersandEnabled", Boolean.class));
            info.setExternEnabled(session.get("externEnabled", Boolean.class));

            info.setAusgehaendigt(session.get("ausgehaendigtOriginal", Boolean.class));
            info.setDidReminder(session.get("didReminder", Boolean.class));
            info.setCreated(session.get("initalCreation", Date.class));
            info.setCustomInfo(session.get("customInfo", String.class));
            // Modified time is lastModified, falling back to initalCreation, then the later of
            // that and touchedextern. Example: lastModified 10:00 and touchedextern 11:00 give
            // 11:00; touchedextern null gives 10:00.
            Date t = (session.get("lastModified", Date.class) != null) ? session.get("lastModified", Date.class) : session.get("initalCreation", Date.class);
            if (session.get("touchedextern", Date.class) != null) {
                Date tExt = session.get("touchedextern", Date.class);
                info.setModified(t.after(tExt) ? t : tExt);
            } else {
                info.setModified(t);
            }
            info.setNumberOfSignatures(session.get("numberOfSignatures", Integer.class));
            info.setNumberOfSignaturesNeeded(session.get("numberOfSignaturesNeeded", Integer.class));

            info.setNumberOfSignaturesNeededDone(session.get("numberOfSignaturesNeededDone", Integer.class));

            info.setNumberOfSignaturesNeededWithOptional(session.get("numberOfSignaturesNeededWithOptional", Integer.class));
            info.setNumberOfFormFields(session.get("numberOfFormFields", Integer.class));
            info.setNumberOfFormFieldsFilled(session.get("numberOfFormFieldsFilled", Integer.class));
            info.setMultipleUsers(session.get("multipleUsers", Boolean.class));
            if (session.get("empfaengerExtern", String.class) != null) {
                info.setEmpfaengerExtern(session.get("empfaengerExtern", String.class).toString());
            } else {
                info.setEmpfaengerExtern("");
            }

            // Runs one extra query for document ids and, if there are any, one for a thumbnail,
            // for each session in the result.
            if (filter.isWithDocs()) {
                Query queryDocids
                        = getEm().createQuery("SELECT doc.id FROM sessionstable session JOIN session.documentList doc WHERE session.id = :id");
                queryDocids.setParameter("id", info.getSessionid());
                List<String> docids = queryDocids.getResultList();
                info.setDocids(docids);
                info.setNumberOfDocuments(docids.size());
                if (docids.size() > 0) {
                    // The thumbnail comes from the first document id in the returned list, and
                    // setMaxResults(1) keeps only one image row.
                    Query queryThumb
                            = getEm().createQuery("SELECT thumbs FROM sessionstable session JOIN session.documentList doc JOIN doc.pageThumbNails thumbs WHERE session.id = :id AND doc.id = :docid");
                    queryThumb.setParameter("id", info.getSessionid());
                    queryThumb.setParameter("docid", docids.get(0));
                    queryThumb.setMaxResults(1);
                    ArrayList<ImageStorage> thumbsresult = (ArrayList<ImageStorage>) queryThumb.getResultList();
                    if (thumbsresult != null && thumbsresult.size() > 0) {
                        ImageStorage thumb = thumbsresult.get(0);
                        info.setThumbNail(thumb.getBinarydata());
                    }
                }

            }
            ret.add(info);
        }
        return ret;
    }

    /**
     * Decodes the stored bytes as UTF-8 JSON and returns true only when the top level is an object
     * whose inQes field is boolean true. A null value, a non-object root, a missing field, a
     * non-boolean field or a parse error all yield false, and a parse error is also logged.
     */
    private boolean isInQES(Object fromDB) {
        if (fromDB == null) return false;
        String json = new String((byte[]) fromDB, StandardCharsets.UTF_8);
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(json);
            if (!root.isObject()) return false;

            JsonNode isInQes = root.get("inQes");
            return isInQes != null ? isInQes.booleanValue() : false;
        } catch (IOException e) {
            Log.jlog.error(e);
            return false;
        }
    }

    @Override
    @Transactional
    public String findTANForSession(String sessionid) {
        Query query = getEm().createQuery("select transaktionsnummer from sessionstable where id=:id");
        query.setParameter("id", sessionid);
        List results = query.getResultList();
        if (results.size() != 1) {
            return null;
        }
        return results.get(0).toString();
    }

    @Override
    @Transactional
    public String findZipPWForSession(String sessionid) {
        // The subquery finds the config row linked to the session with this id; the result is null
        // unless exactly one password row comes back.
        Query query = getEm().createQuery("select zipPassword from SessionConfigMutable where dbid=(select sessionConfigMutable.dbid from sessionstable where id=:id)");
        query.setParameter("id", sessionid);
        List results = query.getResultList();
        if (results.size() != 1) {
            return null;
        }
        return results.get(0).toString();
    }

    @Override
    @Transactional
    public Collection<SessionInfo> findSessions(String user) {
        SessionSearchFilter filter = new SessionSearchFilter();
        filter.setWithoutDeleted(true);
        filter.setUser(user);
        return findSessions(filter);
    }

    @Override
    @Transactional
    public Collection<SessionInfo> findSessions(List<String> sessionids) {
        SessionSearchFilter filter = new SessionSearchFilter();
        filter.setWithoutDeleted(true);
        filter.setSessionids(sessionids);
        return findSessions(filter);
    }

    @Override
    @Transactional
    public Collection<SessionInfo> findDeletedSessions(String user) {
        SessionSearchFilter filter = new SessionSearchFilter();
        filter.setWithoutDeleted(false);
        filter.setOnlyDeleted(true);
        filter.setUser(user);
        filter.setWithDocs(false);
        return findSessions(filter);
    }

    @Override
    @Transactional
    public Collection<SessionInfo> findOldSessions(String user, int ageindays) {
        // The cutoff is now minus ageindays calendar days; for example, 30 becomes the same clock
        // time 30 days earlier, and sessions modified before that match.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -ageindays);
        Date compareolddate = calendar.getTime();
        SessionSearchFilter filter = new SessionSearchFilter();
        filter.setModifiedBefore(compareolddate);
        filter.setUser(user);
        return findSessions(filter);

    }

    @Override
    @Transactional
    public boolean markAsDeletedSessionID(String sessionid, String user) {
        Session session = loadbySessionID(sessionid);
        if (session == null || !session.getUser().equals(user)) {
            return false;
        }
        session.setMarkedAsDeleted(true);
        save(session);
        return true;
    }

    @Override
    @Transactional
    public boolean markAsDeletedbyTAN(String tan, String user) {
        Session session = loadbyTAN(tan);
        if (session == null || !session.getUser().equals(user)) {
            return false;
        }
        session.setMarkedAsDeleted(true);
        save(session);
        return true;
    }

    @Override
    @Transactional
    public int undeletedSessions(String user) {
        // A JPQL bulk update runs directly in the database and returns the number of rows changed.
        // Session entities already loaded in the current persistence context do not reflect this
        // change.
        Query query = getEm().createQuery("update sessionstable set markedAsDeleted=false where markedAsDeleted=true and user=:user");
        query.setParameter("user", user);
        int cnt = query.executeUpdate();
        return cnt;
    }

    /**
     * Loescht alle zum Loeschen markierten Sessions des Users
     */
    @Override
    public int deleteMarkedSessions(final String user) {
        Log.jlog.info("SessionDAO.deleteMarkedSessions for user "+user);
        long start = System.currentTimeMillis();
        int removedSessions = deleteSlowAndSave(new QueryCreator<String>() {
            @Override
            public TypedQuery<String> create() {
                // The query is rebuilt for every batch and still selects from the start; this
                // works only because each batch's rows have been removed before the next query
                // runs.
                String selectQuery = "SELECT s.id FROM sessionstable s WHERE user=:user and markedAsDeleted=true";
                return em.createQuery(selectQuery, String.class).setParameter("user", user);
            }
        });
        // Integer division truncates the duration, so any run shorter than one second logs as 0
        // sec.
        int took = (int) ((System.currentTimeMillis() - start) / 1000);
        Log.jlog.info("SessionDAO.deleteMarkedSessions for user "+user+" deleted "+removedSessions+" session and took "+took+" sec.");
        return removedSessions;
    }

    /**
     * Loescht alle zum Loeschen markierten Sessions
     */
    public int deleteMarkedSessions() {
        Log.jlog.info("SessionDAO.deleteMarkedSessions");
        long start = System.currentTimeMillis();

        // The count is taken only for the log line; the deletion loop works independently of it.
        String countQueryStr = "SELECT count(*) FROM sessionstable s WHERE markedAsDeleted=true";
        TypedQuery<Long> countQuery = em.createQuery(countQueryStr, Long.class);
        List<Long> countres = countQuery.getResultList();
        Log.jlog.info("sessionDAO.deleteMarkedSessions will now remove " + countres.get(0) + " session.");

        int removedSessions = deleteSlowAndSave(new QueryCreator<String>() {
            @Override
            public TypedQuery<String> create() {
                String selectQuery = "SELECT s.id FROM sessionstable s WHERE markedAsDeleted=true";
                return em.createQuery(selectQuery, String.class);
            }
        });
        int took = (int) ((System.currentTimeMillis() - start) / 1000);
        Log.jlog.info("SessionDAO.deleteMarkedSessions deleted " + removedSessions + " session and took " + took + " sec.");
        return removedSessions;
    }

    /**
     * Splits the fractional age into whole days and rounded hours. For example, 2.5 gives 2 days
     * and 12 hours, so the cutoff is now minus 60 hours. For -1.5, days is -1 and hours is -12;
     * neither is positive, so the cutoff stays at the current time.
     */
    public int deleteOldSessions(double maxAgeinDays) {
        Double d = new Double(maxAgeinDays);
        int days = d.intValue();
        int hours = (int) Math.round((d - d.intValue()) * 24);

        Log.jlog.info("SessionDAO.deleteOldSessions older than " + days + " days and " + hours + " hours.");
        long start = System.currentTimeMillis();

        // Templates are never selected here; only non-template sessions whose touched time is
        // before the cutoff are counted and removed.
        String countQueryStr = "SELECT count(*) FROM sessionstable s WHERE isTemplate = false AND touched < :stamp";
        GregorianCalendar cal = new GregorianCalendar();
        if (days > 0) {
            cal.add(Calendar.DAY_OF_MONTH, -days);
        }
        if (hours > 0) {
            cal.add(Calendar.HOUR_OF_DAY, -hours);
        }

        TypedQuery<Long> countQuery = em.createQuery(countQueryStr, Long.class).setParameter("stamp", cal.getTime());
        List<Long> countres = countQuery.getResultList();
        Log.jlog.info("SessionDAO.deleteOldSessions older than " + maxAgeinDays + " days and " + hours + " hours will now remove " + countres.get(0) + " sessions.");

        int removedSessions = deleteSlowAndSave(new QueryCreator<String>() {
            @Override
            public TypedQuery<String> create() {
                String selectQuery = "SELECT s.id FROM sessionstable s WHERE isTemplate = false AND touched < :stamp ";
                // The calendar is not changed after setup, so every batch queries with the same
                // cutoff instant.
                return em.createQuery(selectQuery, String.class).setParameter("stamp", cal.getTime());
            }
        });
        int took = (int) ((System.currentTimeMillis() - start) / 1000);
        Log.jlog.info("SessionDAO.deleteOldSessions older than " + maxAgeinDays + " days and " + hours + " hours deleted " + removedSessions + " session and took " + took + " sec.");
        return removedSessions;
    }

    // removes the selected sessions in batches of 10 until the query returns none
    private int deleteSlowAndSave(QueryCreator<String> querycreator) {
        // Returns the total number of ids handed to SessionCleanUp. Each loop fetches at most 10
        // ids and stops only when a fetch comes back empty.
        int counter = 0;
        boolean finished = false;
        while (false == finished) {
            TypedQuery<String> typedQuery = querycreator.create();
            // Limiting each round to 10 ids keeps every SessionCleanUp call small.
            typedQuery.setMaxResults(10);
            List<String> sessionsToRemove = typedQuery.getResultList();
            if (false == sessionsToRemove.isEmpty()) {
                long start = System.currentTimeMillis();
                Log.jlog.info("removing " + sessionsToRemove.size() + " session from database now...");
                sessionCleanUp.deleteSlowAndSave(sessionsToRemove);
                counter += sessionsToRemove.size();
                long duration = (System.currentTimeMillis() - start) / 1000;
                Log.jlog.info("removed " + sessionsToRemove.size() + " session from database. took " + duration + "sec.");
            } else {
                finished = true;
            }
        }
        return counter;
    }

    @Override
    @Transactional
    public void deleteUserAndSessions(final String userid) {
        Log.jlog.info("SessionDAO.deleteUser " + userid);
        long start = System.currentTimeMillis();

        deleteSlowAndSave(new QueryCreator<String>() {
            @Override
            public TypedQuery<String> create() {
                return em.createQuery("SELECT s.id FROM sessionstable s WHERE user = :userid", String.class).setParameter("userid", userid);
            }
        });

        List<User> usersToRemove = em.createQuery("SELECT u FROM userstable u WHERE id = :userid", User.class).
                setParameter("userid", userid).
                getResultList();
        for (User elem : usersToRemove) {
            em.remove(elem);

        }
        
        int took = (int) ((System.currentTimeMillis() - start) / 1000);
        Log.jlog.info("SessionDAO.deleteUser took " + took + " sec.");
    }

    @Override
    @Transactional
    public int deleteSession(String sessionid, String userid) {
        Log.jlog.info("SessionDAO.deleteSession " + sessionid + " user:" + userid);
        long start = System.currentTimeMillis();
        int removedSessions = 0;
        TypedQuery<Session> query = getEm().createQuery("SELECT s FROM sessionstable s WHERE user = :userid AND id=:sessionid", Session.class)
                .setParameter("userid", userid)
                .setParameter("sessionid", sessionid);
        final List<Session> sessionsToRemove = query.getResultList();
        for (Session elem : sessionsToRemove) {
            getEm().remove(elem);
            removedSessions++;
        }
        int took = (int) ((System.currentTimeMillis() - start) / 1000);
        Log.jlog.info("SessionDAO.deleteSession took " + took + " sec.");
        return removedSessions;
    }

    @Override
    @Transactional
    public int markAllAsDeleteSession(String user) {
        // Flags every session of the user, templates included, in one bulk update and returns the
        // row count.
        Query query = getEm().createQuery("update sessionstable set markedAsDeleted=true where user=:user");
        query.setParameter("user", user);
        int cnt = query.executeUpdate();
        return cnt;
    }

    @Override
    @Transactional
    public String getSessionOwnerFromDB(String sessionid) {
        // Returns null unless exactly one row has this id.
        Query query = getEm().createQuery("select user from sessionstable where id=:id");
        query.setParameter("id", sessionid);
        List results = query.getResultList();
        if (results.size() != 1) {
            return null;
        }
        return results.get(0).toString();
    }

    @Override
    @Transactional
    public int changeSessionOwner(String sessionid, String newOwner) {
        Query query = getEm().createQuery("update sessionstable set user=:user where id=:id");
        // The new owner is trimmed and lowercased before storing; for example "  Bob " becomes
        // "bob". A null newOwner would throw here.
        query.setParameter("user", newOwner.trim().toLowerCase());
        query.setParameter("id", sessionid);
        int cnt = query.executeUpdate();
        return cnt;
    }

    @Transactional
    public StatusData readStatus(String sessionid, String user) {
        // Reads status columns only for a session owned by this user; any result other than
        // exactly one row gives null.
        Query query = getEm().createQuery("select processStep,sucessfullyCompleted,extern,isOffline, offlineAvailable, numberOfSignaturesNeeded, numberOfSignaturesNeededDone from sessionstable where user=:user and id=:id");
        query.setParameter("user", user);
        query.setParameter("id", sessionid);
        List<Object[]> results = query.getResultList();
        Log.jlog.debug("status query returned " + results.size() + " records");
        if (results.size() != 1) {
            return null;
        }
        Object[] r = results.get(0);
        Log.jlog.debug("status query returned " + StringUtils.join(r, ";"));
        // Values are read by position and converted through toString. extern (index 2) is passed
        // before sucessfullyCompleted (index 1), so the constructor's parameter order differs from
        // the select order.
        return new StatusData(r[0].toString(), Boolean.valueOf(r[2].toString()), Boolean.valueOf(r[1].toString()), Boolean.valueOf(r[3].toString()), Boolean.valueOf(r[4].toString()), Integer.valueOf(r[5].toString()), Integer.valueOf(r[6].toString()));
    }

    @Transactional
    public boolean isInQES(String sessionid, String user) {
        // Yields false unless exactly one row matches both user and id; that row's value is the
        // raw qesdata bytes passed to isInQES(Object).
        Query query = getEm().createQuery("select qesdata.data from sessionstable where user=:user and id=:id");
        query.setParameter("user", user);
        query.setParameter("id", sessionid);
        List<Object[]> results = query.getResultList();
        Log.jlog.debug("qesdata query returned " + results.size() + " records");
        if (results.size() != 1) {
            return false;
        }
        return isInQES(results.get(0));
    }

    @Override
    @Transactional
    public void saveDisplayNames(String displayname, String id) {
        // Bulk update of the display name only; no entity is loaded or post-processed.
        Query query = getEm().createQuery("update sessionstable set displayname=:displayname where id=:id");
        query.setParameter("displayname", displayname);
        query.setParameter("id", id);
        query.executeUpdate();
    }

    @Override
    @Transactional
    public ExternTokenData findExternTokenData(String token) {
        // Resolves a token to its session id and extern user fields through the join on
        // externUserList. A token that matches no row, or more than one, gives null.
        Query query = getEm().createQuery("SELECT s.id,e.userid,e.recipient,e.password,e.singleSignOnEnabled,e.tokenused,e.syncedit  FROM sessionstable s JOIN s.externUserList e WHERE e.token=:token");
        query.setParameter("token", token);
        List<Object[]> results = query.getResultList();
        if (results.size() != 1) {
            return null;
        }
        Object[] r = results.get(0);
        // Columns 1 to 3 go through toString, so a null userid, recipient or password in the
        // matched row would throw; the three flags are cast directly to Boolean.
        return new ExternTokenData(r[0].toString(), r[1].toString(), r[2].toString(), r[3].toString(), (Boolean) r[4], (Boolean) r[5], (Boolean) r[6]);
    }

    @Override
    @Transactional
    public ExternTokenData findExternTokenData(String insignsessionid, String username) {
        // Same projection as the token lookup, but keyed by session id and extern user id.
        Query query = getEm().createQuery("SELECT s.id,e.userid,e.recipient,e.password,e.singleSignOnEnabled,e.tokenused,e.syncedit FROM sessionstable s JOIN s.externUserList e WHERE s.id=:sessionid AND e.userid=:userid");
        query.setParameter("sessionid", insignsessionid);
        query.setParameter("userid", username);
        List<Object[]> results = query.getResultList();
        Log.jlog.debug("extuserpwd query returned " + results.size() + " records");
        if (results.size() != 1) {
            return null;
        }
        Object[] r = results.get(0);
        return new ExternTokenData(r[0].toString(), r[1].toString(), r[2].toString(), r[3].toString(), (Boolean) r[4], (Boolean) r[5], (Boolean) r[6]);
    }

    @Override
    @Transactional
    public ExternUser selectExternUser(String userid) {
        // Expects at least one match: an empty result makes get(0) throw, and with several matches
        // only the first is returned.
        Query query = getEm().createQuery("from externuser where userid = :userid");
        query.setParameter("userid", userid);
        List<ExternUser> results = query.getResultList();
        Log.jlog.debug("extuser query returned " + results.size() + " records");
        return results.get(0);
    }

    @Override
    @Transactional
    public Boolean isSessionExtern(String sessionid) {
        // Returns a Boolean object: null when not exactly one row matches, otherwise the extern
        // column parsed through toString.
        Query query = getEm().createQuery("select extern from sessionstable where id=:id");
        query.setParameter("id", sessionid);
        List<Object> results = query.getResultList();
        Log.jlog.debug("session extern query returned " + results.size() + " records");
        if (results.size() != 1) {
            return null;
        }
        Object r = results.get(0);
        Log.jlog.debug("session extern query returned " + r + ";");
        return Boolean.valueOf(r.toString());
    }

    @Transactional
    public boolean setAushaendigungBestaetigungsdatum(String token, Date datum) {
        // Proceeds only if some row with this token has not been confirmed yet; otherwise it
        // returns false and changes nothing.
        Query query = getEm().createQuery("select dbid from Aushaendigung where bestaetigungsToken=:token and bestaetigtTimestamp is null");
        query.setParameter("token", token);
        List<Long> results = query.getResultList();
        if (results.isEmpty()) {
            return false;
        }
        // The update has no null check, so once any row with this token is unconfirmed, every row
        // with the token receives datum. TemporalType.DATE binds only the date part of datum.
        query = getEm().createQuery("update Aushaendigung set bestaetigtTimestamp=:datum where bestaetigungsToken=:token");
        query.setParameter("datum", datum, TemporalType.DATE);
        query.setParameter("token", token);
        query.executeUpdate();
        return true;
    }

    @Transactional
    public boolean hasAushaendigungBestaetigsdatum(String token) {
        // True when at least one row with this token already has a confirmation timestamp.
        Query query = getEm().createQuery("select dbid from Aushaendigung where bestaetigungsToken=:token and bestaetigtTimestamp is not null");
        query.setParameter("token", token);
        List<Long> results = query.getResultList();
        if (results.isEmpty()) {
            return false;
        }
        return true;
    }

    @Transactional
    public String getSessionIdByAushaendigung(String token) {
        // Returns the first session linked to an Aushaendigung with this token, or null when there
        // is none.
        Query query = getEm().createQuery("select s.id from sessionstable s Left Join s.ausgehaendigt a where a.bestaetigungsToken = :token");
        query.setParameter("token", token);
        List<String> results = query.getResultList();
        return results.size() > 0 ? results.get(0) : null;
    }

    @Transactional
    public Long getSessionDocBinariesSize(String sessionId) {
        // The left joins yield a null fileSize for sessions without documents, and those nulls are
        // skipped while summing. For example, [100, null, 250] gives 350, and an unknown id gives
        // 0.
        Query query = em.createQuery("select ds.fileSize from sessionstable s left join s.documentList d left join d.documentStorage ds where s.id = :id");
        query.setParameter("id", sessionId);
        List<Long> results = query.getResultList();
        long size = 0;
        if (results != null) {
            for (Long result : results) {
                if (result != null) {
                    size += result;
                }
            }
        }
        return size;
    }

    @Transactional
    public void setDidReminderForSession(String sessionid) {
        // Bulk update, so the flag is written without loading the session.
        Query query = em.createQuery("update sessionstable set didReminder = true where id = :id");
        query.setParameter("id", sessionid);
        query.executeUpdate();
    }
    
    public Long countAll(){
        // getSingleResult always has a row for count, so the cast to Long is safe here.
        Query query = em.createQuery("select count(*) from sessionstable");
        return (Long) query.getSingleResult();
    }
    
    public Long countDeleted(){
        Query query = em.createQuery("select count(*) from sessionstable where markedAsDeleted=true");
        return (Long) query.getSingleResult();
    }
    public Long docSize(){
        // SUM over no rows yields null, so this returns null rather than 0 when no documents
        // exist.
        Query query = em.createQuery("select sum(documentStorage.fileSize) from Document");
        return (Long) query.getSingleResult();
    }

    /**
     * Accessor used by most methods; it returns the same container-injected EntityManager that
     * some methods use directly as em.
     */
    public EntityManager getEm() {
        return em;
    }

    public InSignSessionFactory getInSignSessionFactory() {
        return inSignSessionFactory;
    }

    /**
     * Lets the injected SessionSemaphore be replaced, for example when wiring the bean by hand.
     */
    public void setSema(SessionSemaphore sema) {
        this.sema = sema;
    }

    public SessionSemaphore getSema() {
        return sema;
    }

}
