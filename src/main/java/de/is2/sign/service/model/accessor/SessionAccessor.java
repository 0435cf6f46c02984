/*
 * A singleton Spring component that gives one entry point for session handling by combining an
 * in-memory session store with a database DAO and, when load balancing is active, a session-node
 * table that records which worker holds each session. Most lookups check the store first and fall
 * back to the DAO. Sessions loaded from the DAO are given mail data if they lack it, then added to
 * the store so later calls find them there. Document and product creation reject duplicate ids
 * within a session and append new objects to the session's lists, while saves of one session id
 * are serialized through a shared semaphore object.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Product;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.ProductStoreException;
import de.is2.sign.service.model.factory.DocumentFactory;
import de.is2.sign.service.model.factory.ProductFactory;
import de.is2.sign.util.BalancingCookieHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * With singleton scope every caller shares one instance, and all fields hold injected
 * collaborators rather than per-request data.
 */
@Component
@Scope("singleton")
public class SessionAccessor
{

    @Autowired
    @Qualifier("transaktionsnummerFactory")
    private TransaktionsnummerFactory transaktionsnummerFactory;

    /**
     * Supplies the lock object that saveSession synchronizes on for a given session id.
     */
    @Autowired
    @Transient
    private transient SessionSemaphore sema;

    @Autowired
    @Qualifier("documentFactory")
    private DocumentFactory documentFactory;

    @Autowired
    @Qualifier("productFactory")
    private ProductFactory productFactory;

    @Autowired
    @Qualifier("sessionStore")
    private ISessionStore sessionStore;

    @Autowired
    @Qualifier("sessionDAO")
    private ISessionDAO sessiondao;

    @Autowired
    @Qualifier("sessionNodeDAO")
    private SessionNodeDAO sessionNodeDAO;

    @Autowired
    @Qualifier("securityInfo")
    private SecurityInfo securityInfo;

    /**
     * Decides whether the session-node bookkeeping in removeFromSessionStore, loadSession and
     * getLastUsedUsersSessionNode runs at all.
     */
    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    @Autowired
    private transient MailDataFactory mailDataFactory;

    @Autowired
    private ISessionConfigImmutable sessionConfigImmutable;

    /**
     * Reset runs first, so the freshly created transaction number is the value left on the session
     * afterwards.
     */
    public void resetSession(Session session)
    {
        session.reset();
        session.setTransaktionsnummer(transaktionsnummerFactory.createTransaktionsnummer());
    }

    /**
     * The session is touched before the duplicate check, so even a rejected call counts as
     * activity. A DocumentStoreException is thrown when the session already holds a document with
     * this id, and nothing is added in that case.
     */
    public Document createDocument(Session session, String docid) throws DocumentStoreException
    {
        session.touch(true);
        Log.jlog.info("new Document with id " + docid);

        if (session.hasDocument(docid))
        {
            throw new DocumentStoreException("Dokument kann nicht angelegt werden. ID bereits vorhanden!");
        }
        Document doc = documentFactory.createDocument(docid);
        session.getDocumentList().add(doc);
        return doc;
    }

    /**
     * A random UUID is used as the id, yet the duplicate check in the delegate still runs.
     */
    public Document createDocument(Session session) throws DocumentStoreException
    {
        return createDocument(session, UUID.randomUUID().toString());
    }

    /**
     * The product is attached only after the document has been created and added, so a duplicate
     * id throws before any product is set.
     */
    public Document createDocument(Session session, String docid, Product product) throws DocumentStoreException
    {
        Document doc = createDocument(session, docid);
        doc.setProduct(product);
        return doc;
    }

    /**
     * Follows the same pattern as createDocument: touch, reject a duplicate id with
     * ProductStoreException, then create and append. Any exception from the factory or the list
     * add is logged and rethrown wrapped as ProductStoreException, so callers see a single
     * exception type.
     */
    public Product createProduct(Session session, String id) throws ProductStoreException
    {
        session.touch(true);
        Log.jlog.info("new Product with id " + id);

        if (session.hasProduct(id))
        {
            throw new ProductStoreException("product kann nicht angelegt werden. ID bereits vorhanden!");
        }
        try
        {
            Product newproduct = productFactory.createProduct(id);
            session.getProductList().add(newproduct);
            return newproduct;
        } catch (Exception e)
        {
            Log.jlog.error(e);
            throw new ProductStoreException("product kann nicht angelegt werden.", e);
        }
    }

    public Product createProduct(Session session) throws ProductStoreException
    {
        return createProduct(session, UUID.randomUUID().toString());
    }

    /**
     * Collects the documents referenced by handovers whose isAbschliesen flag is false. Ids with
     * no matching document in the session are skipped, and a document referenced by several
     * handovers appears once, in first-seen order. Example: handovers A with d1,d2 and B with
     * d2,d3, both not closing, give [d1, d2, d3].
     */
    public List<Document> getDocumentsAusgehaendigt(Session session)
    {
        List<Document> ret = new ArrayList<>();
        for (Aushaendigung aushaendigung : session.getAusgehaendigt())
        {
            if (!aushaendigung.isAbschliesen())
            {
                for (String docid : aushaendigung.getDocids())
                {
                    if (session.getDocument(docid) != null && !ret.contains(session.getDocument(docid)))
                    {
                        ret.add(session.getDocument(docid));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Mirrors getDocumentsAusgehaendigt but keeps only handovers whose isAbschliesen flag is set,
     * with the same skipping of unknown ids and de-duplication.
     */
    public List<Document> getDocumentsAbgeschlossen(Session session)
    {
        List<Document> ret = new ArrayList<>();
        for (Aushaendigung aushaendigung : session.getAusgehaendigt())
        {
            if (aushaendigung.isAbschliesen())
            {
                for (String docid : aushaendigung.getDocids())
                {
                    if (session.getDocument(docid) != null && !ret.contains(session.getDocument(docid)))
                    {
                        ret.add(session.getDocument(docid));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Resolves the summary's extern doc ids to session documents, dropping unknown ids and repeats
     * while keeping first-seen order.
     */
    public List<Document> getDocumentsExtern(Session session)
    {
        List<Document> ret = new ArrayList<>();
        for (String docid : session.getSummaryExtern().getExternDocids())
        {
            if (session.getDocument(docid) != null && !ret.contains(session.getDocument(docid)))
            {
                ret.add(session.getDocument(docid));
            }
        }
        return ret;
    }

    /**
     * Looks only in the session store and never falls back to the database, unlike loadSession.
     */
    public Session getSession(String sessionid)
    {
        return getSessionStore().getSession(sessionid);
    }

    public Session createSession(String sessionid, String foruser, CLIENTPLATFORM clientType)
    {
        return getSessionStore().createSession(sessionid, foruser, clientType);
    }

    /**
     * Passes a null session id to the store, which then receives no caller-chosen id.
     */
    public Session createSession(String foruser, CLIENTPLATFORM clientType) throws Exception
    {
        return createSession(null, foruser, clientType);
    }

    /**
     * Removes the session from the store, and from the session-node table only while balancing is
     * active; the database session record is not deleted here.
     */
    public void removeFromSessionStore(String id)
    {
        getSessionStore().deleteSession(id);

        if (balancingCookieHelper.isBalancingActive())
        {
            getSessionNodeDAO().remove(id);
        }
    }

    /**
     * Resolves a session in stages: first the store by session id; on a miss, the DAO by session
     * id, else by TAN, else by the combined TAN-or-id value, with blank strings treated as absent.
     * A DAO hit gets mail data if it has none and is then put into the store, while a store hit is
     * only touched. Returns null when every argument is blank or nothing matches.
     */
    public Session loadSession(String sessionid, String tan, String tan_or_sessionidtoload)
    {

        Session session = null;

        if (sessionid != null && sessionid.trim().length() > 0)
        {
            session = getSession(sessionid);
        }

        if (session == null)
        {
            // Only the first non-blank key is tried: if a session id is given but not found, the
            // TAN is not used. Example: sessionid "  " with tan "T1" skips the store and loads by
            // TAN.
            if (sessionid != null && sessionid.trim().length() > 0)
            {
                // load by sessionid if not nullable or empty string
                session = sessiondao.loadbySessionID(sessionid);
            } else if (tan != null && tan.trim().length() > 0)
            {
                // load by tan if not nullable or empty string
                session = sessiondao.loadbyTAN(tan);
            } else if (tan_or_sessionidtoload != null && tan_or_sessionidtoload.trim().length() > 0)
            {
                // load by tanOrSession if not nullable or empty string
                session = sessiondao.loadbyTANOrSessionID(tan_or_sessionidtoload);
            }

            if (session != null)
            {
                if (session.getMaildata() == null)
                {
                    // Mail data is filled in before the session enters the store, so readers of
                    // the store see it set.
                    session.setMaildata(mailDataFactory.createMailData(sessionConfigImmutable));
                }
            }

            if (session != null)
            {
                getSessionStore().addSession(session);
            }

        } else
        {
            // touch- update session in store
            session.touch(false);
        }

        // always update DB when balancing active
        if (balancingCookieHelper.isBalancingActive() && session != null)
        {
            // With balancing active, each successful load records this worker's id and the
            // session's user for the session, whether it came from the store or the DAO.
            getSessionNodeDAO()
                    .save(new SessionNode(session.getId(), balancingCookieHelper.getWorkerID(), session.getUser()));
        }

        return session;
    }

    public String getSessionOwnerFromDB(String sessionid)
    {
        return sessiondao.getSessionOwnerFromDB(sessionid);
    }

    public int changeSessionOwner(String sessionid, String newOwner)
    {
        return sessiondao.changeSessionOwner(sessionid, newOwner);
    }

    /**
     * Synchronizes on the object the semaphore returns for this id while reading the session from
     * the store and writing it through the DAO. Calls that get the same lock object therefore
     * cannot interleave their save steps.
     */
    public void saveSession(String sessionid)
    {
        // Synchronize Save Session Actions
        synchronized (sema.get(sessionid))
        {
            Session session = this.getSession(sessionid);
            // The store entry is replaced by the object the DAO's save returns, not by the
            // instance read just before.
            getSessionStore().putSession(sessiondao.save(session));
        }
    }

    public Session getLatestCreatedUsersSession(String userid)
    {
        return getSessionStore().getLatestCreatedUsersSession(userid);
    }

    public Session getLastUsedUsersSession(String userid)
    {
        return getSessionStore().getLastUsedUsersSession(userid);
    }

    /**
     * Returns null while balancing is inactive; otherwise the node for the user comes from the
     * session-node DAO.
     */
    public String getLastUsedUsersSessionNode(String userid)
    {
        if (balancingCookieHelper.isBalancingActive())
        {
            return sessionNodeDAO.findMRUSessionNodeForUser(userid);
        } else
        {
            return null;
        }
    }

    public void removeAllWaitingSignClients(String userName, String clientType)
    {
        getSessionStore().removeAllWaitingSignClients(userName, clientType);
    }

    public void removeWaitingSignClient(String userName, String clientType, String pairingToken)
    {
        getSessionStore().removeWaitingSignClient(userName, clientType, pairingToken);
    }

    /**
     * Merges session infos from the store with those from the database for the user. It starts
     * from the store list and appends each database entry whose session id is not already present,
     * so a session in both is reported once, in its store version. Matching is a linear scan per
     * database entry, and the list obtained from the store is extended in place and returned.
     */
    public Collection<SessionInfo> findSessions(final String user)
    {
        // get only sessions which are not in db
        List<SessionInfo> nonDbSessions = getSessionStore().createAndGetSessionInfoList(user);

        // get all sessions from DB
        Collection<SessionInfo> dbSessions = getSessiondao().findSessions(user);

        // filter non db sessions from db sessions
        for (SessionInfo curr : dbSessions)
        {
            boolean found = false;
            for (SessionInfo nondb : nonDbSessions)
            {
                if (nondb.getSessionid().equals(curr.getSessionid()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                nonDbSessions.add(curr);
            }
        }
        return nonDbSessions;
    }

    /**
     * Performs the same merge as findSessions(String), limited to the given session ids.
     */
    public Collection<SessionInfo> findSessions(final List<String> sessionids)
    {
        // get only sessions which are not in db
        List<SessionInfo> nonDbSessions = getSessionStore().createAndGetSessionInfoList(sessionids);

        // get all sessions from DB
        Collection<SessionInfo> dbSessions = getSessiondao().findSessions(sessionids);

        // filter non db sessions from db sessions
        for (SessionInfo curr : dbSessions)
        {
            boolean found = false;
            for (SessionInfo nondb : nonDbSessions)
            {
                if (nondb.getSessionid().equals(curr.getSessionid()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                nonDbSessions.add(curr);
            }
        }
        return nonDbSessions;
    }

    public Collection<SessionInfo> findDeletedSessions(String user)
    {
        return getSessiondao().findDeletedSessions(user);
    }

    public Collection<SessionInfo> findOldSessions(String user, int ageindays)
    {
        return getSessiondao().findOldSessions(user, ageindays);
    }

    /**
     * Marks by session id when it is non-blank, else by TAN. The id wins even if a TAN is also
     * given, and false is returned without calling the DAO when both are blank.
     */
    public boolean markAsDeleteSession(String sessionid, String tan, String user)
    {

        if (sessionid != null && sessionid.trim().length() > 0)
        {
            return sessiondao.markAsDeletedSessionID(sessionid, user);
        } else if (tan != null && tan.trim().length() > 0)
        {
            return sessiondao.markAsDeletedbyTAN(tan, user);
        } else
        {
            return false;
        }
    }

    public int undeletedSessions(String user)
    {
        return sessiondao.undeletedSessions(user);
    }

    public int deleteMarkedSessions(String user)
    {
        return sessiondao.deleteMarkedSessions(user);
    }

    public int deleteSession(String id, String user)
    {
        return sessiondao.deleteSession(id, user);

    }

    public void deleteUserAndSessions(String userid)
    {
        sessiondao.deleteUserAndSessions(userid);
    }

    public int markAllAsDeleteSession(String user)
    {
        return sessiondao.markAllAsDeleteSession(user);
    }

    public void detach(Session session)
    {
        sessiondao.detach(session);
    }

    /**
     * Takes the TAN from the in-memory session when the store holds it, else from the database, so
     * the store's value wins over a stored one.
     */
    public String findTANForSession(final String sessionid)
    {
        Session session = sessionStore.getSession(sessionid);
        return session != null ? session.getTransaktionsnummer() : sessiondao.findTANForSession(sessionid);
    }

    /**
     * Uses the same store-first fallback as findTANForSession, here for the zip password in the
     * session's mutable config.
     */
    public String findZipPWForSession(final String sessionid)
    {
        Session session = sessionStore.getSession(sessionid);
        return session != null ? session.getSessionConfigMutable().getZipPassword() : sessiondao.findZipPWForSession(sessionid);
    }

    /**
     * Returns true only when every document reports its upload completed; an empty document list
     * yields true.
     */
    public boolean uploadFinished(Session session)
    {
        for (Document doc : session.getDocumentList())
        {
            if (false == doc.isUploadCopmpleted())
            {
                return false;
            }
        }
        return true;
    }

    public void saveDisplayNames(Session session)
    {
        sessiondao.saveDisplayNames(session.getDisplayname(), session.getId());
    }

    public ExternTokenData findExternTokenData(final String token)
    {
        return sessiondao.findExternTokenData(token);
    }

    public ExternTokenData findExternTokenData(final String insignsessionid, final String username)
    {
        return sessiondao.findExternTokenData(insignsessionid, username);
    }

    public ExternUser selectExternUser(final String userid)
    {
        return sessiondao.selectExternUser(userid);
    }

    /**
     * Uses the store's session flag when the session is cached, otherwise asks the DAO.
     */
    public boolean isSessionExtern(final String sessionid)
    {
        Session session = getSession(sessionid);
        if (session == null)
        {
            return sessiondao.isSessionExtern(sessionid);
        } else
        {
            return session.isExtern();
        }
    }

    /**
     * Searches only the extern users of the in-memory session. Returns null when the session is
     * not in the store or no user id matches, without consulting the database.
     */
    public ExternUser findExternUser(String sessionid, String userid) {
        Session session = sessionStore.getSession(sessionid);
        if (session != null)
        {
            for (ExternUser user : session.getExternUserList())
            {
                if (user.getUserid().equals(userid))
                {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Defaults to "owner". When the security context holds an extern user, the first session
     * extern user with the same id supplies its role type, falling back to "owner" if that is
     * blank. Example: a matching user with role type "reader" gives "reader", and one with ""
     * gives "owner".
     */
    public String getRoleTypeForExternUser(Session session)
    {
        String roletype = "owner";
        if (securityInfo.getExternUSER() != null)
        {
            String userid = securityInfo.getExternUSER().getExternTokenData().getUserid();
            for (ExternUser user : session.getExternUserList())
            {
                if (userid.equals(user.getUserid()))
                {
                    roletype = StringUtils.isNotBlank(user.getRoletype()) ? user.getRoletype() : "owner";
                    break;
                }
            }
        }
        return roletype;
    }

    /**
     * This token lookup and findSessionIdByAushaendigung both go only to the session store.
     */
    public Aushaendigung findAushaendigungByBestaetigenToken(String token)
    {
        return getSessionStore().getAushaendigungByBestaetigenToken(token);
    }

    public String findSessionIdByAushaendigung(String bestaetigenToken)
    {
        return getSessionStore().getSessionIdByAushaendigung(bestaetigenToken);
    }

    public void setSema(SessionSemaphore sema)
    {
        this.sema = sema;
    }

    public SessionSemaphore getSema()
    {
        return sema;
    }

    public void setDocumentFactory(DocumentFactory documentFactory)
    {
        this.documentFactory = documentFactory;
    }

    public DocumentFactory getDocumentFactory()
    {
        return documentFactory;
    }

    public void setProductFactory(ProductFactory productFactory)
    {
        this.productFactory = productFactory;
    }

    public ProductFactory getProductFactory()
    {
        return productFactory;
    }

    public void setSessionStore(ISessionStore sessionStore)
    {
        this.sessionStore = sessionStore;
    }

    public ISessionStore getSessionStore()
    {
        return sessionStore;
    }

    public void setSessiondao(ISessionDAO sessiondao)
    {
        this.sessiondao = sessiondao;
    }

    public ISessionDAO getSessiondao()
    {
        return sessiondao;
    }

    public void setSessionNodeDAO(SessionNodeDAO sessionNodeDAO)
    {
        this.sessionNodeDAO = sessionNodeDAO;
    }

    public SessionNodeDAO getSessionNodeDAO()
    {
        return sessionNodeDAO;
    }

    public void setSecurityInfo(SecurityInfo securityInfo)
    {
        this.securityInfo = securityInfo;
    }

    public SecurityInfo getSecurityInfo()
    {
        return securityInfo;
    }

    public BalancingCookieHelper getBalancingCookieHelper()
    {
        return balancingCookieHelper;
    }

    public MailDataFactory getMailDataFactory()
    {
        return mailDataFactory;
    }

    public ISessionConfigImmutable getSessionConfigImmutable()
    {
        return sessionConfigImmutable;
    }
}
