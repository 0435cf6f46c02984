/*
 * Keeps every live Session of this JVM in memory, keyed by session id, inside one Spring singleton
 * so all callers share the same map. createSession, addSession and putSession put sessions in;
 * lookups scan all entries by user name, by a list of ids or by a handover confirmation token.
 * After construction two background threads start. One periodically expires, deletes, detaches and
 * evicts expired sessions, and also drops their node mapping when balancing is active. The other
 * runs the smartphone notification cleanup on every session every 10 seconds. Both threads stop
 * when shutdownCleanUpThreads interrupts them.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ImageStorage;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.helper.SmartphoneNotificationCleanup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@Component
// damit die sessions global sind, muss der store ein singleton sein
@Scope("singleton")
public class SessionStore implements ISessionStore {

	@Autowired
	@Qualifier("inSignSessionFactory")
	private InSignSessionFactory inSignSessionFactory;

	/**
	 * Used only by cleanupSessions, and only when load balancing is active, to drop the mapping
	 * from a session to its node.
	 */
	@Autowired
	private SessionNodeDAO sessionNodeDAO;

	/**
	 * Map die zu jedem Zeitpunkt sicherstellt, dass sich keine Sessions mit den gleichen
	 * ID innerhalb einer JVM befinden
	 */
	private final ConcurrentHashMap<String, Session> sessionMap = new ConcurrentHashMap<String, Session>();
	
	

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Cleanup interval in minutes; null or 0 makes the session thread fall back to 5 minutes.
	 */
	@Value("${sessionstore.cleanupintervall_minutes}")
	private Long cleanupintervallminutes;

	@Autowired
	@Qualifier("smartphoneNotificationCleanup")
	private transient SmartphoneNotificationCleanup smartphoneNotificationCleanup;

	/**
	 * Both thread fields stay null until startCleanupThreads runs, which is why
	 * shutdownCleanUpThreads checks them for null.
	 */
	private transient Thread sessionCleanupThread;
	private transient Thread clientsCleanupThread;

	/**
	 * With expiredOnly false, every session is handled whether or not it has expired, so one call
	 * empties the whole map. The session thread always passes true.
	 */
	public void cleanupSessions(boolean expiredOnly) {
		//wird vom garbagecollector des sessionstore gestartet
		//muss dann pro mapeintrag die session expiren
		Log.jlog.trace("Start session-cleanup...");
		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		final int cnt = sessionMap.size();
		int expiredcnt = 0;
		RuntimeException failure = null;
		while (it.hasNext()) {
			try {
				final Map.Entry<String, Session> entry = it.next();
				Session session = entry.getValue();
				final boolean expired = session.isExpired();
				//wenn abfrage nach nicht-nur-expired
				//oder wenn session-expired ist dann mache weiter, ansonsten nächste session
				if (expired || !expiredOnly) {
					// Counts the selected sessions for the log message. For example, with 10
					// sessions of which 2 have expired and expiredOnly true, it ends at 2.
					expiredcnt++;
					
					// The retry count is kept on the session itself. If expire or delete throws,
					// it.remove is never reached, so the entry stays and the next pass increments
					// again. On passes 1 to 3 expire is attempted; from the fourth on it is
					// skipped and only delete, detach and removal run.
					session.setPersistingRetryCount(session.getPersistingRetryCount()+1);
					//templates werden nicht expired, nach dem dritten versuch geben wir auf
					if(session.getIsTemplate()==null || !session.getIsTemplate()){
						if(session.getPersistingRetryCount()<=3)
							session.expire();
					}
					// delete, detach and removal run for templates as well; only the expire call
					// is limited to non-templates.
					session.delete();
					//hibernate session wieder freigeben
					session.getSessionConfigImmutable().getSessiondao().detach(session);
					//nicht mehr in memory cachen
					it.remove();
					
					// The node mapping is removed only in balanced mode, and only after the
					// session has already left the local map.
					if(sessionNodeDAO.getBalancingCookieHelper().isBalancingActive()){
						//zuordnung der session zum knoten entfernen
						sessionNodeDAO.remove(session.getId());
						Log.jlog.info("Session-Cleanup done. " + expiredcnt + " of " + cnt + " sessions expired.");
					}
				}
				
			} catch (final RuntimeException e) {
				//fehler loggen und weiterreichen
				Log.jlog.error("Error while session cleanup", e);
				// The first failure is kept and rethrown after the pass, so later entries are
				// still processed.
				if (failure == null) {
					failure = e;
				}
			}
		}
		if (failure != null) {
			// Rethrown after the loop so one bad session does not stop the others being cleaned.
			// The session thread catches it, logs it and waits for the next interval.
			throw failure;
		}
	}



	/**
	 * Startet die Cleanupthreads: einer entfernt abgelaufene Sessions aus der Map (löschen), der andere
	 * räumt regelmäßig die Smartphone-Benachrichtigungen aller Sessions auf.
	 */
	@PostConstruct
	public void startCleanupThreads() {
		// cleanup der sessions
		sessionCleanupThread = new Thread() {

			@Override
			public void run() {
				Log.jlog.info("Thread: garbageSessionCollector gestartet");
				try {
				// The loop ends when the thread is interrupted. An interrupt during wait arrives
				// as InterruptedException and leaves through the outer catch.
				while (!isInterrupted()) {
					try {
						// wait needs the monitor of the object it is called on; here that is the
						// anonymous Thread itself, so nothing else ever notifies it. Only a
						// timeout or an interrupt wakes it.
						synchronized (this) {
							// 5 minuten standard
							if (cleanupintervallminutes == null || cleanupintervallminutes.intValue() == 0) {
								Log.jlog.warn("sessionstore.cleanupintervall_minutes not configured. Using default value of 5 minutes.");
								wait(1000L * 60L * 5L);
							} else {
								// Converts minutes to milliseconds. For example, 15 gives 15 *
								// 1000 * 60 = 900000 ms.
								wait(cleanupintervallminutes.intValue() * 1000 * 60L);
							}
						}
					} catch (final InterruptedException e) {
						throw e;
					}
					try {
						cleanupSessions(true);
					} catch (final Exception ax) {
						Log.jlog.error("Error while ending garbageSessionCollector", ax);
					}
				}
			}catch(InterruptedException e){
				//thread ist unterbrochen und geschlossen worden
				Log.jlog.debug("Session-Cleanup thread interuppted");
				// Restores the interrupt flag that catching InterruptedException cleared, then run
				// returns and the thread ends.
				Thread.currentThread().interrupt();
			}
		}
	}	
;
		sessionCleanupThread.setName("inSign-session-cleanup");
		// A daemon thread does not keep the JVM alive on its own.
		sessionCleanupThread.setDaemon(true);
		sessionCleanupThread.start();

		clientsCleanupThread = new Thread() {

			@Override
			public void run() {
				Log.jlog.info("Thread: garbageClientCollector gestartet");
				try{
				while (!isInterrupted()) {
					try {
						synchronized (this) {
							// The fixed 10 second period for notification cleanup is not
							// configurable, unlike the session interval.
							wait(1000L * 10L); // 10 sec
						}
					} catch (final InterruptedException e) {
						throw e;
					}
					// Client expiries checken
					final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
					while (it.hasNext()) {
						final Map.Entry<String, Session> entry = it.next();
						smartphoneNotificationCleanup.cleanup(entry.getValue());
					}
				}
				}catch(InterruptedException e){
					//Thread ist unterbrochen und geschlossen worden
					Log.jlog.debug("Clients-Cleanup thread interuppted");
					Thread.currentThread().interrupt();
				}
				
			}	};
			
		clientsCleanupThread.setName("inSign-client-cleanup");
		clientsCleanupThread.start();
	}

	/**
	 * Erzeugt eine neue Session.
	 * 
	 * @param sessionid
	 * @param user
	 * @param clientType
	 * @return
	 */
	@Override
	public Session createSession(final String sessionid, final String user, final CLIENTPLATFORM clientType) {
		// The user name is lowercased and trimmed before storage; the user-based lookups below
		// compare against the argument normalized the same way. user must not be null. The factory
		// builds the session before the duplicate check, so on a clash the new object is simply
		// dropped.
		final Session session = getSessionFactory().createSession(sessionid, user.toLowerCase().trim(), clientType);
		if (false == sessionMap.containsKey(session.getId())) {
			sessionMap.put(session.getId(), session);

			return session;
		}
		// Thrown when the id the factory produced is already in the map; the existing session is
		// kept.
		throw new DuplicateKeyException("duplicate sessionid");
	}

	public InSignSessionFactory getSessionFactory() {
		return inSignSessionFactory;
	}

	/**
	 * Liefert eine Session zu einer Session-ID.
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public Session getSession(final String id) {
		// Returns null for an unknown id, including sessions already removed by cleanup or
		// deleteSession.
		return sessionMap.get(id);
	}

	/**
	 * Deletes all sessions stored in the sessionMap.
	 */
	@Override
	public void delete() {
		// Each session is deleted and detached from its DAO, but the map entries themselves are
		// left in place.
		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			entry.getValue().delete();
			entry.getValue().getSessionConfigImmutable().getSessiondao().detach(entry.getValue());
		}
	}

	/**
	 * Löscht die Session.
	 * 
	 * @param id
	 */
	@Override
	public void deleteSession(final String id) {
		if (sessionMap.containsKey(id)) {
			final Session session = sessionMap.get(id);
			// delete runs before removal from the map, so if delete throws the session stays
			// registered and can be found again.
			session.delete();
			sessionMap.remove(id);
			session.getSessionConfigImmutable().getSessiondao().detach(session);
		}

	}

	/**
	 * Liefert alle Sessions eines Users.
	 * 
	 * @param userName
	 * @return
	 */
	@Override
	public List<Session> getUsersSessions(final String userName) {
		final ArrayList<Session> ret = new ArrayList<Session>();
		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			// Templates are skipped. The argument is lowercased and trimmed to match the
			// normalized name that createSession stores.
			if (false == entry.getValue().getIsTemplate() && entry.getValue().getUser().equals(userName.toLowerCase().trim())) {
				ret.add(entry.getValue());
			}
		}
		// Sorted ascending by creation date, so the oldest session comes first.
		Collections.sort(ret, new Comparator<Session>() {

			@Override
			public int compare(final Session o1, final Session o2) {
				return o1.getCreated().compareTo(o2.getCreated());
			}
		});

		return ret;
	}

	@Override
	public List<Session> getSessions(final List<String> sessionids) {
		final ArrayList<Session> ret = new ArrayList<Session>();
		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			// Ids with no session in the map, and ids of templates, are silently left out of the
			// result; the order follows creation date, not the order of the id list.
			if (false == entry.getValue().getIsTemplate() && sessionids.contains(entry.getValue().getId())) {
				ret.add(entry.getValue());
			}
		}
		Collections.sort(ret, new Comparator<Session>() {
			@Override
			public int compare(final Session o1, final Session o2) {
				return o1.getCreated().compareTo(o2.getCreated());
			}
		});

		return ret;
	}

	/**
	 * Liefert die aktuellste Session des Users.
	 * 
	 * @param userName
	 * @return
	 */
	@Override
	public Session getLatestCreatedUsersSession(final String userName) {

		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		Date mrutime = null;
		Session mrusession = null;
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			if (false == entry.getValue().getIsTemplate() && entry.getValue().getUser().equals(userName.toLowerCase().trim())) {
				// Keeps the session with the latest creation date. Because the test is a strict
				// after, equal dates keep whichever matching session the scan met first, and
				// ConcurrentHashMap gives no fixed scan order.
				if (mrutime == null || entry.getValue().getCreated().after(mrutime)) {
					mrutime = entry.getValue().getCreated();
					mrusession = entry.getValue();
				}
			}
		}
		return mrusession;
	}

	/**
	 * Liefert die zuletzt benutzte Session des Users.
	 * 
	 * @param userName
	 * @return
	 */
	@Override
	public Session getLastUsedUsersSession(final String userName) {

		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		Date mrutime = null;
		Session mrusession = null;
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			// Unlike the other user lookups, this one also matches templates and compares ignoring
			// case, trimming only the argument.
			if (entry.getValue().getUser().equalsIgnoreCase(userName.trim())) {
				if (mrutime == null || entry.getValue().getTouched().after(mrutime)) {
					mrutime = entry.getValue().getTouched();
					mrusession = entry.getValue();
				}
			}
		}
		return mrusession;
	}

	@Override
	protected void finalize() throws Throwable {

		// Stops the threads if the store is garbage collected without the container calling the
		// PreDestroy method.
		shutdownCleanUpThreads();
		super.finalize();
	}

	@PreDestroy
	public void shutdownCleanUpThreads() {
		Log.jlog.info("stopping housekeeping threads...");		
		
		if(sessionCleanupThread != null){
			// interrupt wakes a thread blocked in wait, which then leaves its loop through the
			// InterruptedException handler.
			sessionCleanupThread.interrupt();
		}
		
			
		if(clientsCleanupThread != null){
			clientsCleanupThread.interrupt();
		}
		
		
	}


	@Override
	public void addSession(final Session session) {
		// Stamps the creation time and touches the session before storing it. Like putSession, it
		// replaces any session with the same id without the duplicate check that createSession
		// makes.
		session.setCreated(new Date());
		session.touch(false);
		sessionMap.put(session.getId(), session);
	}

	@Override
	public void putSession(final Session session){
		// Stores the session as it is, without changing its timestamps; an existing entry with the
		// same id is overwritten.
		sessionMap.put(session.getId(), session);
	}

	@Override
	public void removeAllWaitingSignClients(final String userName, final String clientType) {
		// Passes null as the pairing token and leaves it to Session to decide what a null token
		// matches.
		removeWaitingSignClient(userName, clientType, null);
	}

	@Override
	public void removeWaitingSignClient(final String userName, final String clientType, final String pairingToken) {

		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			if (false == entry.getValue().getIsTemplate() && entry.getValue().getUser().equals(userName.toLowerCase().trim())) {
				// Only non-template sessions of the normalized user are asked to remove the
				// waiting client.
				entry.getValue().removeWaitingSignClient(clientType, pairingToken);
			}
		}

	}

	@Override
	public List<SessionInfo> createAndGetSessionInfoList(final String user) {
		final List<SessionInfo> ret = new ArrayList<SessionInfo>();
		for (final Session session : getUsersSessions(user)) {
			createSessionInfo(ret, session);
		}

		return ret;
	}

	@Override
	public List<SessionInfo> createAndGetSessionInfoListForAllUser() {
		// The map keys are session ids, so this goes through the id-list overload and yields infos
		// for all non-template sessions.
		return createAndGetSessionInfoList(EnumerationUtils.toList(sessionMap.keys()));
	}

	@Override
	public void removeUserSessions(final String userid) {
		final List<Session> sessions = getUsersSessions(userid);
		for (final Session session : sessions) {
			// Unlike deleteSession, this only drops the map entries and does not call delete or
			// detach on the sessions.
			sessionMap.remove(session.getId());
		}
	}

	@Override
	public Aushaendigung getAushaendigungByBestaetigenToken(final String token) {
		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			final Set<Aushaendigung> aush = entry.getValue().getAusgehaendigt();
			if (aush != null) {
				for (final Aushaendigung aushaendigung : aush) {
					// Returns the first handover whose confirmation token matches; token must not
					// be null, since equals is called on it.
					if (token.equals(aushaendigung.getBestaetigungsToken())) {
						return aushaendigung;
					}
				}
			}
		}
		return null;
	}

	@Override
	public String getSessionIdByAushaendigung(final String bestaetigToken) {
		final Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Session> entry = it.next();
			final Set<Aushaendigung> aush = entry.getValue().getAusgehaendigt();
			if (aush != null) {
				for (final Aushaendigung aushaendigung : aush) {
					if (bestaetigToken.equals(aushaendigung.getBestaetigungsToken())) {
						// Same scan as getAushaendigungByBestaetigenToken, but returns the id of
						// the owning session instead of the handover.
						return entry.getValue().getId();
					}
				}
			}
		}
		return null;
	}

	@Override
	public List<SessionInfo> createAndGetSessionInfoList(final List<String> sessionids) {
		final List<SessionInfo> ret = new ArrayList<SessionInfo>();
		for (final Session session : getSessions(sessionids)) {
			createSessionInfo(ret, session);
		}

		return ret;
	}

	private void createSessionInfo(final List<SessionInfo> ret, final Session session) {
		// Sessions marked as deleted, and sessions in the process steps setup, vorgangsverwaltung
		// or authorization, produce no entry, so the result can be shorter than the session list.
		if (!session.isMarkedAsDeleted() && !"setup".equals(session.getProcessStep()) && !"vorgangsverwaltung".equals(session.getProcessStep())
				&& !"authorization".equals(session.getProcessStep())) {

			final SessionInfo info = new SessionInfo();

			info.setSessionid(session.getId());
			info.setCompleted(session.isSucessfullyCompleted());
			info.setTransaktionsnummer(session.getTransaktionsnummer());
			info.setDisplayname(session.getDisplayname());
			info.setDisplaycustomer(session.getDisplaycustomer());

			final Set<de.is2.sign.service.model.Document> documentList = session.getDocumentList();
			info.setNumberOfDocuments(documentList.size());

			info.setNumberOfSignatures(session.getNumberOfSignatures());
			info.setNumberOfSignaturesNeededDone(session.getNumberOfSignaturesNeededDone());
			info.setNumberOfSignaturesNeeded(session.getNumberOfSignaturesNeeded());
			info.setNumberOfSignaturesNeededWithOptional(session.getNumberOfSignaturesNeededWithOptional());
			info.setNumberOfFormFields(session.getNumberOfFormFields());
			info.setNumberOfFormFieldsFilled(session.getNumberOfFormFieldsFilled());
			info.setCustomInfo(session.getCustomInfo());

			info.setDocids(new ArrayList<String>());

			for (final de.is2.sign.service.model.Document doc : documentList) {
				info.getDocids().add(doc.getId());
			}

			info.setModified(session.getTouchedAny(true));
			info.setCreated(session.getCreated());

			info.setProcessStep(session.getProcessStep());

			info.setMarkedAsDeleted(session.isMarkedAsDeleted());
			info.setExtern(session.isExtern());

			info.setMultipleUsers(session.isMultipleUsers());
			info.setInQes(QESAccessor.isInQes(session));

			info.setOffline(session.getIsOffline());
			info.setOfflineAvailable(session.getOfflineAvailable());
			info.setUser(session.getUser());

			//AppSupport und ApplosPerTouch wird nie zusammen verwendet.
			if (session.getSessionConfigMutable().getApplosPerTouch() != null && session.getSessionConfigMutable().getApplosPerTouch()) {
				// wenn hier ein Widerspruch ist, dann darf es kein AppSupport sein, bzw es wird ignoriert, wenn appSupport.
				if (session.getSessionConfigMutable().getAppSupport()) {
					session.getSessionConfigMutable().setAppSupport(false);
					Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und appSupport sind beide auf true gesetzt! appSupport wird ignoriert");
				}
				//ApplosPerTouch nur wenn kein Mail & SMS Versand gesetzt ist
				if (session.getSessionConfigMutable().getApplosSupportSendPerMail()) {
					session.getSessionConfigMutable().setApplosSupportSendPerMail(false);
					Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und applosPerEmail sind beide auf true gesetzt! applosPerEmail wird ignoriert");
				}
				if (session.getSessionConfigMutable().getApplosSupportSendPerSms()) {
					session.getSessionConfigMutable().setApplosSupportSendPerSms(false);
					Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und applosPerSms sind beide auf true gesetzt! applosPerSms wird ignoriert");
				}
			}
			info.setSmsVersandEnabled(session.getSessionConfigMutable().isSmsVersandEnabled());

			// Thumbnail-Image der ersten Seite:
			if (documentList != null && documentList.size() > 0) {
				// The thumbnail comes from whichever document the set iterator returns first, and
				// is the first thumbnail image of that document.
				final List<ImageStorage> resultlist = documentList.iterator().next().getPageThumbNails();
				if (resultlist != null && resultlist.size() > 0) {
					final ImageStorage thumb = resultlist.get(0);
					info.setThumbNail(thumb.getBinarydata());
				}
			}
			info.setExternEnabled(session.getSessionConfigMutable().isExternEnabled());

			info.setAusgehaendigt(session.isAusgehaendigtOriginal());
			info.setAushaendigenPflicht(session.getSessionConfigMutable().isAushaendigenPflicht());
			info.setCustomInfo(session.getCustomInfo());
			final Set<de.is2.sign.service.model.ExternUser> externUsers = session.getExternUserList();
			// A LinkedHashSet drops repeated recipients but keeps first-seen order. For example,
			// recipients x, y, x are joined as "x;y".
			final Set<String> mailAddresses = new LinkedHashSet<String>();
			for (final ExternUser externUser : externUsers) {
				mailAddresses.add(externUser.getRecipient());
			}
			info.setEmpfaengerExtern(StringUtils.join(mailAddresses.toArray(new String[0]), ";"));
			ret.add(info);
		}
	}

	/**
	 * Returns the live map, not a copy; callers that change it change the store directly, with no
	 * duplicate check and no delete or detach.
	 */
	public ConcurrentHashMap<String, Session> getSessionMap() {
		return sessionMap;
	}



	public SmartphoneNotificationCleanup getSmartphoneNotificationCleanup() {
		return smartphoneNotificationCleanup;
	}

	

}
