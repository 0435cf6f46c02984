/*
 * Stores usage records and aggregates them per event and mandantenID over a time window. The
 * month-based methods turn a month and year into an inclusive range from the first to the last
 * second of that month via getStartDate and getEndDate, then delegate to the Date-based overloads.
 * Those overloads build JPA Criteria queries whose filters come from createWhereClause or an
 * inline timestamp range. The aggregate results are packed into an AuswertungDetails, with null
 * results replaced by zero.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.Auswertung;
import de.is2.sign.service.model.Auswertung_;
import de.is2.sign.service.model.auswertung.AuswertungDetails;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Component
public class AuswertungDAO {

	@PersistenceContext
	private EntityManager em;

	/**
	 * Inserts when auswertungExists finds no record and merges otherwise, so the lookup must run
	 * first because it decides between persist and merge.
	 */
	@Transactional
	public void save(Auswertung auswertung) {
		if (!auswertungExists(auswertung)) {
			getEm().persist(auswertung);
		} else {
			getEm().merge(auswertung);
		}
	}

	/**
	 * Looks up through EntityManager.find with the entity itself as the key argument and a map of
	 * event, userID, id and mandantenID passed as the find properties; any non-null result counts
	 * as existing.
	 */
	private boolean auswertungExists(Auswertung auswertung) {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(Auswertung_.event.getName(), auswertung.getEvent());
		map.put(Auswertung_.userID.getName(), auswertung.getUserID());
		map.put(Auswertung_.id.getName(), auswertung.getId());
		map.put(Auswertung_.mandantenID.getName(), auswertung.getMandantenID());

		return getEm().find(Auswertung.class, auswertung, map) != null;
	}

	/**
	 * The month is zero-based as in Calendar, so month 1 selects February. The day is set to 1 so
	 * that the clone in getEndDate computes the actual last day of that month, e.g. 28 or 29 for
	 * February.
	 */
	@Transactional
	public AuswertungDetails getAuswertung(String event, String mandantenID, int month, int year) {

		Calendar c = Calendar.getInstance();
		c.set(year, month, 1);

		Calendar start = getStartDate(c);
		Calendar end = getEndDate(c);

		return getAuswertung(event, mandantenID, start.getTime(), end.getTime());
	}

	/**
	 * Pushes day, hour, minute and second to their actual maximums on a copy, e.g. day 30 at
	 * 23:59:59 for April, so the calendar passed in is not changed.
	 */
	private Calendar getEndDate(Calendar c) {
		Calendar end = (Calendar) c.clone();
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
		end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
		end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
		return end;
	}

	/**
	 * Counterpart to getEndDate: sets day, hour, minute and second to their minimums, giving day 1
	 * at 00:00:00 on a copy.
	 */
	private Calendar getStartDate(Calendar c) {
		Calendar start = (Calendar) c.clone();
		start.set(Calendar.DAY_OF_MONTH, start.getActualMinimum(Calendar.DAY_OF_MONTH));
		start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
		start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
		start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));
		return start;
	}

	/**
	 * Runs four single-result aggregate queries with the same filter: row count, distinct user
	 * count, sum of docCount and sum of signCount. Two roots are needed because the counts are
	 * typed Long and the sums Integer, and each query object needs its own root.
	 */
	@Transactional
	public AuswertungDetails getAuswertung(String event, String mandantenID, Date start, Date end) {

		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaQuery<Long> longQuery = cb.createQuery(Long.class);
		CriteriaQuery<Integer> intQuery = cb.createQuery(Integer.class);
		Root<Auswertung> auswertungLong = longQuery.from(Auswertung.class);
		Root<Auswertung> auswertungInt = intQuery.from(Auswertung.class);

		Predicate whereClauseLong = createWhereClause(event, mandantenID, start, end, cb, auswertungLong);
		Predicate whereClauseInt = createWhereClause(event, mandantenID, start, end, cb, auswertungInt);

		CriteriaQuery<Long> vorgaengeQuery = longQuery.select(cb.count(auswertungLong)).where(whereClauseLong);
		Long vorgaenge = getEm().createQuery(vorgaengeQuery).getSingleResult();

		// select replaces the selection on the same longQuery object, so the count query must be
		// executed before this line rebuilds it; the sum queries below depend on the same order.
		CriteriaQuery<Long> userQuery = longQuery.select(cb.countDistinct(auswertungLong.get(Auswertung_.userID)))
				.where(whereClauseLong);
		Long users = getEm().createQuery(userQuery).getSingleResult();

		CriteriaQuery<Integer> docsQuery = intQuery.select(cb.sum(auswertungInt.get(Auswertung_.docCount)))
				.where(whereClauseInt);
		Integer docs = getEm().createQuery(docsQuery).getSingleResult();

		CriteriaQuery<Integer> sigsQuery = intQuery.select(cb.sum(auswertungInt.get(Auswertung_.signCount)))
				.where(whereClauseInt);
		Integer sigs = getEm().createQuery(sigsQuery).getSingleResult();

		// SQL SUM yields null when no row matches, so every null becomes 0; the constructor
		// receives count, docs, sigs and users in that order.
		return new AuswertungDetails(vorgaenge == null ? 0 : vorgaenge, docs == null ? 0 : docs,
				sigs == null ? 0 : sigs, users == null ? 0 : users);
	}

	/**
	 * Both timestamp bounds are inclusive, and event and mandantenID must match exactly.
	 */
	private Predicate createWhereClause(String event, String mandantenID, Date start, Date end, CriteriaBuilder cb,
			Root<Auswertung> auswertung) {
		Predicate startDate = cb.greaterThanOrEqualTo(auswertung.get(Auswertung_.timestamp), start);
		Predicate endDate = cb.lessThanOrEqualTo(auswertung.get(Auswertung_.timestamp), end);
		Predicate whereClause = cb.and(startDate, endDate, cb.equal(auswertung.get(Auswertung_.event), event),
				cb.equal(auswertung.get(Auswertung_.mandantenID), mandantenID));
		return whereClause;
	}

	/**
	 * Returns distinct mandantenID values across all records, without any time filter.
	 */
	@Transactional
	public List<String> getMandantenIDs() {
		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaQuery<String> criteriaQuery = cb.createQuery(String.class);
		Root<Auswertung> auswertung = criteriaQuery.from(Auswertung.class);
		criteriaQuery.distinct(true);
		criteriaQuery.multiselect(auswertung.get(Auswertung_.mandantenID));

		List<String> resultList = getEm().createQuery(criteriaQuery).getResultList();
		return resultList;
	}

	@Transactional
	public List<String> getMandantenIDs(Date start, Date end) {

		CriteriaBuilder cb = getEm().getCriteriaBuilder();
		CriteriaQuery<String> criteriaQuery = cb.createQuery(String.class);
		Root<Auswertung> auswertung = criteriaQuery.from(Auswertung.class);

		Predicate startDate = cb.greaterThanOrEqualTo(auswertung.get(Auswertung_.timestamp), start);
		Predicate endDate = cb.lessThanOrEqualTo(auswertung.get(Auswertung_.timestamp), end);
		Predicate whereClause = cb.and(startDate, endDate);

		criteriaQuery.distinct(true);
		criteriaQuery.multiselect(auswertung.get(Auswertung_.mandantenID)).where(whereClause);

		List<String> resultList = getEm().createQuery(criteriaQuery).getResultList();
		return resultList;
	}

	/**
	 * Uses the same zero-based month handling as getAuswertung(String, String, int, int).
	 */
	@Transactional
	public List<String> getMandantenIDs(int month, int year) {

		Calendar c = Calendar.getInstance();
		c.set(year, month, 1);

		Calendar start = getStartDate(c);
		Calendar end = getEndDate(c);

		return getMandantenIDs(start.getTime(), end.getTime());
	}

	/**
	 * Uses a JPQL string directly on em rather than a Criteria query, and the provider returns the
	 * count as a Long.
	 */
	public Long count() {
		Query query = em.createQuery("select count(*) from Auswertung");
		return (Long) query.getSingleResult();
	}

	public EntityManager getEm() {
		return em;
	}
}
