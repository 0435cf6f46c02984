/*
 * Persists a lease row keyed by its leasetype string, and records who created it and when. Because
 * leasetype is the primary key, at most one row exists per type. Value equality and hashing cover
 * all three fields, not just the key.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

@Entity
public class Lease implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A fixed leasetype value; because leasetype is the key, at most one Lease row can carry it.
	 */
	public static final String LEASETYPE_DBCLEANUP = "DBCLEANUPLEASE";

	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Lease))
			return false;
		Lease other = (Lease) o;
		// canEqual lets a subclass refuse equality with a plain Lease, which keeps equals
		// symmetric when subclasses override it.
		if (!other.canEqual((Object) this))
			return false;
		// created is compared as well, so two instances with the same leasetype but different
		// timestamps are unequal.
		Object this$created = getCreated();
		Object other$created = other.getCreated();
		if (this$created == null ? other$created != null : !this$created.equals(other$created))
			return false;
		Object this$leasetype = getLeasetype();
		Object other$leasetype = other.getLeasetype();
		if (this$leasetype == null ? other$leasetype != null : !this$leasetype.equals(other$leasetype))
			return false;
		Object this$leasecreator = getLeasecreator();
		Object other$leasecreator = other.getLeasecreator();
		return this$leasecreator == null ? other$leasecreator == null : this$leasecreator.equals(other$leasecreator);
	}

	protected boolean canEqual(Object other) {
		return other instanceof Lease;
	}

	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $created = getCreated();
		// Each field folds in as result*59 plus its hash, with 43 used for null; with all three
		// fields null the result is ((1*59+43)*59+43)*59+43 = 357642.
		result = result * 59 + ($created == null ? 43 : $created.hashCode());
		Object $leasetype = getLeasetype();
		result = result * 59 + ($leasetype == null ? 43 : $leasetype.hashCode());
		Object $leasecreator = getLeasecreator();
		return result * 59 + ($leasecreator == null ? 43 : $leasecreator.hashCode());
	}

	@Override
	public String toString() {
		return "Lease(created=" + getCreated() + ", leasetype=" + getLeasetype() + ", leasecreator=" + getLeasecreator()
				+ ")";
	}

	public String getLeasetype() {
		return leasetype;
	}

	public void setLeasetype(String leasetype) {
		this.leasetype = leasetype;
	}

	/**
	 * Primary key, limited to 200 characters both by the column length and by Bean Validation.
	 */
	@Id
	@Column(length = 200)
	@Size(max = 200)
	private String leasetype;

	@Column(length = 200)
	@Size(max = 200)
	private String leasecreator;

	public String getLeasecreator() {
		return leasecreator;
	}

	public void setLeasecreator(String leasecreator) {
		this.leasecreator = leasecreator;
	}

}
