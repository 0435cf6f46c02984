/*
 * Turns optional search settings into one JPA criteria predicate over Session rows. Callers set
 * the fields they need and pass the result of where to a query; every active condition is joined
 * with AND, and template sessions are always excluded.
 */
package de.is2.sign.service.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The generated constructor takes all eleven fields in declaration order; the explicit no-argument
 * constructor keeps the inline defaults.
 */
@AllArgsConstructor
@Getter
@Setter
public class SessionSearchFilter {
	
	private boolean withoutDeleted = false;
	private boolean onlyDeleted = false;
	private boolean withoutCompleted = false;
	private Date modifiedBefore = null;
	private Date modifiedAfter = null;
	private Date createdBefore = null;
	private Date createdAfter = null;
	private String user = null;
	/**
	 * where never reads this field, so it does not change the predicate.
	 */
	private boolean withDocs = true; //ignore atm
	private boolean needsToRemind = false;
	private List<String> sessionids = null;

	public SessionSearchFilter() {
	}
	
	public Predicate where(CriteriaBuilder criteriaBuilder, Root<Session> sessionRoot) {
		List<Predicate> queries = new ArrayList<>();
		// A blank user adds no condition; otherwise " ABC " is trimmed and lowercased to "abc" and
		// compared to the stored column as it is.
		if(user != null && user.trim().length() >0) {
			queries.add(criteriaBuilder.equal(sessionRoot.get(Session_.user), user.toLowerCase().trim()));
		}
		
		if(withoutDeleted) {
			queries.add(criteriaBuilder.equal(sessionRoot.get(Session_.markedAsDeleted), false));
		}
		
		// If withoutDeleted is also set, the row must be both false and true, so nothing matches.
		if(onlyDeleted) {
			queries.add(criteriaBuilder.equal(sessionRoot.get(Session_.markedAsDeleted), true));
		}
		
		if(withoutCompleted) {
			queries.add(criteriaBuilder.equal(sessionRoot.get(Session_.sucessfullyCompleted), false));
		}
		
		// The CASE yields touched when it is later than touchedextern, otherwise touchedextern, or
		// touched when touchedextern is null.
		if(modifiedBefore != null) {
			//compare against the later of touched and touchedextern
			Expression<Date> selcase = criteriaBuilder.<Date>selectCase()
					.when(criteriaBuilder.greaterThan(sessionRoot.get(Session_.touched), sessionRoot.get(Session_.touchedextern)), sessionRoot.get(Session_.touched))
					.otherwise(criteriaBuilder.coalesce(sessionRoot.get(Session_.touchedextern), sessionRoot.get(Session_.touched)));
			// The comparison is strict, so an equal timestamp is excluded. When touchedextern is
			// null, the greater-than test is unknown in SQL, so the otherwise branch runs and
			// coalesce returns touched.
			queries.add(criteriaBuilder.lessThan(selcase, criteriaBuilder.literal(modifiedBefore)));
		}
		
		if(modifiedAfter != null) {
			// Uses the same CASE as modifiedBefore.
			Expression<Date> selcase = criteriaBuilder.<Date>selectCase()
					.when(criteriaBuilder.greaterThan(sessionRoot.get(Session_.touched), sessionRoot.get(Session_.touchedextern)), sessionRoot.get(Session_.touched))
					.otherwise(criteriaBuilder.coalesce(sessionRoot.get(Session_.touchedextern), sessionRoot.get(Session_.touched)));
			// Example: touched 10:00 and touchedextern 12:00 give 12:00, so modifiedAfter 11:00
			// matches.
			queries.add(criteriaBuilder.greaterThan(selcase, criteriaBuilder.literal(modifiedAfter)));
		}
		
		if(createdBefore != null) {
			queries.add(criteriaBuilder.lessThan(sessionRoot.get(Session_.created), createdBefore));
		}
		
		if(createdAfter != null) {
			queries.add(criteriaBuilder.greaterThan(sessionRoot.get(Session_.created), createdAfter));
		}
		
		if (needsToRemind) {
			queries.add(criteriaBuilder.equal(sessionRoot.get(Session_.didReminder), false));
		}
		
		// Only null skips this; a list keeps just the sessions whose id is in it.
		if(sessionids != null) {
			queries.add(sessionRoot.get(Session_.id).in(sessionids));
		}
		
		//without templates
		queries.add(criteriaBuilder.equal(sessionRoot.get(Session_.isTemplate), false));
				
		// The template condition is added unconditionally, so the array is never empty.
		return criteriaBuilder.and(
				queries.toArray(new Predicate[] { }));
	}
}
