/*
 * Grants named leases through LeaseDAO so that only one holder of a lease type exists at a time,
 * and lets callers release or age them out.
 */
package de.is2.sign.service.model.accessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * class for requesting leases
 */
@Component
public class LeaseAccessor {

	@Autowired
	private LeaseDAO leaseDAO;

	public void drop(String leaseType) {
		this.leaseDAO.drop(leaseType);
	}

	public boolean accquire(String leaseType) {
		// accquire returns false when a lease of this type already exists or when creating it
		// throws.
		if (this.leaseDAO.hasLease(leaseType)) {
			return false;
		}

		try {
			this.leaseDAO.create(leaseType);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	public void deleteOld(String leaseType, int hours) {
		this.leaseDAO.deleteOldLeases(leaseType, hours);
	}
}
