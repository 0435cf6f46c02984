/*
 * Static JPA metamodel of Lease, giving typed handles in Criteria queries for its key leasetype,
 * for leasecreator and for the created timestamp.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Lease.class)
public abstract class Lease_ {

	public static volatile SingularAttribute<Lease, String> leasetype;
	public static volatile SingularAttribute<Lease, String> leasecreator;
	public static volatile SingularAttribute<Lease, Date> created;

}
