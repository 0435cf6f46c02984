/*
 * Stores, looks up, walks and deletes AccountingDaten records through the container's
 * EntityManager, and also looks up Session rows by id. Most methods run in Spring transactions and
 * use criteria queries. The traversal methods instead open a Hibernate stateless session and
 * stream records forward-only to a callback, passing the date window along to it. The month/year
 * overload only turns a calendar month into that window and delegates. Deletion either merges and
 * then removes single records, or clears the table in one bulk statement.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.AccountingDaten;
import de.is2.sign.service.model.Session;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.StatelessSession;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Component
public class AccountingDAO {

	@PersistenceContext
	private EntityManager em;

	// Speichert einen Vorgang (neu oder bestehend)
	@Transactional
	public void save(AccountingDaten vorgang) {
		// A record that already has a generated id exists, managed or detached, and is merged.
		if (getEm().contains(vorgang) || vorgang.getDbid() != 0)
			getEm().merge(vorgang);
		else
			getEm().persist(vorgang);
	}

	// Holt die Vorgaenge einer Session
	@Transactional
	public List<AccountingDaten> get(String sessionid) {

		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaQuery<AccountingDaten> query = cb.createQuery(AccountingDaten.class);
		Root<AccountingDaten> sm = query.from(AccountingDaten.class);

		// Matches the sessionid attribute exactly. When nothing matches, the result is an empty
		// list.
		List<AccountingDaten> result = getEm().createQuery(
				query.where(cb.equal(sm.get("sessionid"), sessionid))).getResultList();

		return result;
	}

	// Holt eine Session
	@Transactional
	public List<Session> getSession(String sessionid) {

		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaQuery<Session> query = cb.createQuery(Session.class);
		Root<Session> sm = query.from(Session.class);

		// A list is returned rather than a single entity, so an unknown id gives an empty list
		// instead of an exception.
		List<Session> result = getEm().createQuery(query.where(cb.equal(sm.get("id"), sessionid)))
				.getResultList();

		return result;
	}
	
	@Transactional
	public List<AccountingDaten> getAccountingDaten(int  maxResults) {
	
		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaQuery<AccountingDaten> criteriaQuery = cb.createQuery(AccountingDaten.class);
		
		Root<AccountingDaten> sm = criteriaQuery.from(AccountingDaten.class);
		// Rows are kept when dbid differs from "-1". setMaxResults then caps how many are
		// returned, and since there is no ordering, the database decides which rows come back.
		criteriaQuery.where(cb.notEqual(sm.get("dbid"), "-1"));
				
		TypedQuery<AccountingDaten> typedQuery = getEm().createQuery(criteriaQuery).setMaxResults(maxResults);
		
		return typedQuery.getResultList();
	}
	
	public void traverseAllAccountingDaten(AccountingTraversalCallBack callback, Date start, Date end) throws Exception {
	    StatelessSession session = ((org.hibernate.Session) getEm().getDelegate())
	      .getSessionFactory().openStatelessSession();
	    try {
	    // The query loads every record whatever start and end are. The window is only handed to
	    // the callback, which has to do any filtering itself.
	    Query query = session.createQuery("FROM AccountingDaten");
	    // Rows are fetched in batches of 1000 and handed over one at a time, and a stateless
	    // session keeps no first-level cache, so the whole table never has to sit in memory at
	    // once.
	    query.setFetchSize(1000);
	    query.setReadOnly(true);
	    query.setLockMode("a", LockMode.NONE);
	    ScrollableResults results = query.scroll(ScrollMode.FORWARD_ONLY);
	    try {
	    while (results.next()) {
	        AccountingDaten data = (AccountingDaten) results.get(0);
	        callback.call(data, start, end);
	    }
	    // The results and session are closed even if the callback throws.
	    } finally {
	    results.close();
	    }
	    } finally {
	    session.close();
	    }
	}
	
	public void traverseAllAccountingDaten(AccountingTraversalCallBack callback, int month, int year) throws Exception {
		
		Calendar c = Calendar.getInstance();
		// month is zero-based as in Calendar, so 1 means February. The other fields keep the
		// current time until they are overwritten below.
		c.set(year, month, 1);
		
		// start date
		Calendar start = (Calendar) c.clone();
		start.set(Calendar.DATE, start.getActualMinimum(Calendar.DAY_OF_MONTH));
		start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
		start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
		// MILLISECOND is not reset, so both start and end carry the millisecond value of the
		// current time.
		start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));
		
		// end of the month
		Calendar end = (Calendar) c.clone();
		// getActualMaximum respects the month's length, so February in a leap year ends on day 29.
		// end becomes 23:59:59 on that last day.
		end.set(Calendar.DATE, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
		end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
		end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
		
	    traverseAllAccountingDaten(callback, start.getTime(), end.getTime());
	}
	  
	@Transactional
	public void delete(AccountingDaten vorgang) {
		// merge returns a managed copy of a possibly detached record. remove needs a managed
		// instance and throws when given a detached one.
		getEm().remove(getEm().merge(vorgang));
	}
	
	@Transactional
	public void deleteList(List<AccountingDaten> vorgaenge) {		
		// Every removal runs inside this method's transaction, so they are committed together or
		// not at all.
		for( AccountingDaten vorgang : vorgaenge ) {
			delete(vorgang);
		}
	}

	@Transactional
	public int deleteAll() {
		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaDelete<AccountingDaten> delete = cb.createCriteriaDelete(AccountingDaten.class);
		Root<AccountingDaten> accountingDaten= delete.from(AccountingDaten.class);
		// isNotNull on the root holds for every row, so all records are deleted and the number
		// removed is returned. As a bulk statement, it skips the persistence context.
		return getEm().createQuery(delete.where(accountingDaten.isNotNull())).executeUpdate();
	}
	
	public EntityManager getEm() {
		return em;
	}

}
