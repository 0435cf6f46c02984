/*
 * Persists Lease rows through JPA, each method running in its own transaction, and queries them by
 * lease type. The queries count, create and delete leases by type, and also delete leases older
 * than a given number of hours.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.Lease;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class LeaseDAO {

	@PersistenceContext
	private EntityManager em;

	@Transactional
	public void save(Lease lease) {
		this.getEm().persist(lease);
	}

	@Transactional
	public void drop(final String leaseType) {
		this.getEm().createQuery("DELETE from Lease where leasetype=:leasetype").setParameter("leasetype", leaseType)
				.executeUpdate();
	}

	@Transactional
	public boolean hasLease(String leaseType) {
		final Object res = this.getEm().createQuery("SELECT count(*) from Lease where leasetype=:leasetype")
				.setParameter("leasetype", leaseType).getSingleResult();
		// The JPQL count comes back as a Long, so any existing row of the type means the lease is
		// taken.
		return (Long) res > 0;
	}

	@Transactional
	public void deleteOldLeases(String leaseType, int maxAgeHours) {
		GregorianCalendar cal = new GregorianCalendar();
		// The cutoff is now minus maxAgeHours: with maxAgeHours 2 at 14:00, leases of the type
		// created before 12:00 are deleted.
		cal.add(Calendar.HOUR, -maxAgeHours);
		this.getEm()
				.createQuery("DELETE from Lease where leasetype=:leasetype AND created<:created")
				.setParameter("leasetype", leaseType).setParameter("created", cal.getTime()).executeUpdate();
	}

	@Transactional
	public void create(String leaseType) {
		Lease mylease = new Lease();
		mylease.setCreated(new Date());
		try {
			// The creator id is the host name plus an underscore and 8 random alphanumerics; if
			// the host lookup fails, the creator is left unset and the lease is still saved.
			mylease.setLeasecreator(InetAddress.getLocalHost().getHostName() + "_"
					+ RandomStringUtils.randomAlphanumeric(8));
		}
		catch (UnknownHostException e) {
		}
		mylease.setLeasetype(leaseType);
		this.save(mylease);
	}

	public EntityManager getEm() {
		return this.em;
	}
}
