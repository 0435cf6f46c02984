/*
 * Runs JPQL queries on the sessionstable entity, filtered by user. Two queries return the IDs of
 * sessions flagged offlineAvailable or isOffline. A bulk update clears both flags for one session.
 * The EntityManager is injected by the container, and each method runs in a Spring-managed
 * transaction.
 */
package de.is2.offline.util;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class OfflineSessionDAO {

	@PersistenceContext
	private EntityManager em;

	public OfflineSessionDAO() {

	}

	@Transactional
	public Collection<String> findSessionsForOffline(String user) {
		Query query = getEm().createQuery("select s.id from sessionstable s where user = :user and s.offlineAvailable = true");
		query.setParameter("user", user);
		return query.getResultList();
	}

	@Transactional
	public Collection<String> findOfflineSessions(String user) {
		Query query = getEm().createQuery("select s.id from sessionstable s where user = :user and s.isOffline = true");
		query.setParameter("user", user);
		return query.getResultList();
	}

	@Transactional
	public void setSessionsOnline(String user, String sessionid) {
		// A bulk update skips the persistence context, so session entities already loaded keep
		// their old flag values.
		Query query = getEm().createQuery(
				"update  sessionstable s set s.isOffline = false, s.offlineAvailable = false where user = :user and  id = :sessionid");
		query.setParameter("user", user);
		query.setParameter("sessionid", sessionid);
		query.executeUpdate();
	}

	public EntityManager getEm() {
		return em;
	}

}
