/*
 * Reads and writes Metric rows through a container-managed EntityManager, and each public data
 * method runs in a Spring transaction. save persists new rows. getCounts aggregates the rows in a
 * timestamp window. The two count methods filter on an enum ordinal, and deletAll empties the
 * table in one bulk statement.
 */
package de.is2.sign.metrics;

import de.is2.sign.metrcis.Metric;
import de.is2.sign.metrcis.Metric_;
import de.is2.sign.metrcis.MetricsEvent;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MetricsDAO {

	@PersistenceContext
	private EntityManager em;

	@Transactional
	public void save(Metric m) {
		em.persist(m);
	}

    @Transactional
	public List<MetricResult> getCounts(Date start, Date end) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<MetricResult> cq = cb.createQuery(MetricResult.class);
		Root<Metric> root = cq.from(Metric.class);

		// Both bounds are inclusive, so a row stamped exactly at start or at end is counted.
		Predicate pred = cb.and(
				cb.greaterThanOrEqualTo(root.get(Metric_.timestamp), start),
				cb.lessThanOrEqualTo(root.get(Metric_.timestamp), end));
		
		// JPA builds each result by passing count, event and event type, in this order, to a
		// MetricResult constructor that takes those arguments in that order.
		cq.multiselect(new Selection[] {
				cb.count(root),
				root.get(Metric_.event),
				root.get(Metric_.eventtype)});
		cq.where(pred);
		// Grouping by both columns gives one count per combination, so EMAIL with Success and
		// EMAIL with Failure come back as separate rows.
		cq.groupBy(new Expression[] {root.get(Metric_.event), root.get(Metric_.eventtype)});

		List<MetricResult> res = em.createQuery(cq).getResultList();
		
		return res;
	}
    
    @Transactional
    public long getMailCount() {
    	// The event column is compared with the enum constant's ordinal, so reordering the
    	// MetricsEvent constants changes which rows are counted. A JPQL count(*) returns a Long.
    	return (Long) em.createQuery("select count(*) from Metric where event="+MetricsEvent.EMAIL.ordinal()).getSingleResult();
    }

    @Transactional
    public long getSMSCount() {
    	return (Long) em.createQuery("select count(*) from Metric where event="+MetricsEvent.SMS.ordinal()).getSingleResult();
    }    
	
    @Transactional
    public void deletAll() {
    	CriteriaBuilder cb = getEm().getCriteriaBuilder();

		CriteriaDelete<Metric> cd = cb.createCriteriaDelete(Metric.class);
		cd.from(Metric.class);
	
		// A bulk delete bypasses the persistence context, so Metric instances already managed in
		// it are not updated.
		getEm().createQuery(cd).executeUpdate();
    }    
    
	public EntityManager getEm() {
		return em;
	}
}
