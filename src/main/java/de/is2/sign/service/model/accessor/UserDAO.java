/*
 * Stores and looks up User entities through JPA, keeping user ids trimmed and lower-cased both
 * when saving and when matching in queries, so lookups ignore case and surrounding spaces. The
 * class-level transaction is read-only, and methods carrying their own @Transactional run in a
 * writable one.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.IUserDAO;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.User_;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly=true)
@Repository
public class UserDAO implements IUserDAO{
	
	@PersistenceContext
	private EntityManager em;

	@Override
	@Transactional
	public User save(User user) {
		System.currentTimeMillis();
		
		user.setId(user.getId().trim().toLowerCase());
		
		// A null database id marks a new entity, which is persisted; otherwise merge returns a
		// managed copy, so callers must keep using the returned instance, not the argument.
		if (user.getDbid()==null){
			getEm().persist(user);
		} else {
			user = getEm().merge(user);
		}

		return user;	
	}

	@Override
	@Transactional
	public User loadbyID(String userid) {
		CriteriaBuilder cb = this.getEm().getCriteriaBuilder();
		CriteriaQuery<User> query = cb.createQuery(User.class); 
		Root<User> sm = query.from(User.class);
		
		final List<User> result = this.getEm().createQuery(query.where(cb.equal(sm.get("id"), userid.trim().toLowerCase()))).getResultList();
		// With several matching rows, the first in result order is returned.
		if (result.isEmpty()) return null;
		return result.get(0);
	}

	@Transactional
	public void deletebyID(String userid) {
		this.getEm().remove(loadbyID(userid.trim().toLowerCase()));
	}
	
	@Transactional
	public User findUserForSSOToken(String token) {
		CriteriaBuilder cb = this.getEm().getCriteriaBuilder();
		CriteriaQuery<User> query = cb.createQuery(User.class); 
		Root<User> sm = query.from(User.class);
		TypedQuery<User> q = this.getEm().createQuery(query.where(cb.equal(sm.get(User_.ssotoken), token))); 
		List<User> res = q.getResultList();
		// Unlike loadbyID, both zero and several matching users yield null.
		if (res != null && res.size() == 1) {
			return res.get(0);
		}
		return null;
	}
	
	public Long count(){
		return (Long) this.getEm().createQuery("select count(*) from userstable").getSingleResult();
	}
	
	public Long countMobile(){
		return (Long) this.getEm().createQuery("select count(*) from Mobile").getSingleResult();
	}
	
	public EntityManager getEm() {
		return em;
	}
	
}
