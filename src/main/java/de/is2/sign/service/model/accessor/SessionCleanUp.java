/*
 * Deletes the sessions whose ids are in the given list within one transaction. Each matching
 * Session entity is loaded with a criteria IN query and then removed individually through the
 * entity manager, so removal follows the entity's JPA mapping rules rather than a bulk delete.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SessionCleanUp {

	@PersistenceContext
	private EntityManager em;

	@Transactional
	public void deleteSlowAndSave(List<String> sessionsToRemove) {

		Log.jlog.debug("deleting " + sessionsToRemove.size() + " sessions...");

		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Session> query = cb.createQuery(Session.class);
		Root<Session> sm = query.from(Session.class);

		// Ids without a stored session produce no row and are silently ignored.
		List<Session> result = em.createQuery(query.where(cb.in(sm.get("id")).value(sessionsToRemove))).getResultList();

		// Delete session
		for (Session s : result) {
			em.remove(s);
		}

	}

}
