/*
 * Static JPA metamodel of Permission, with String handles for owner and visibility and a Boolean
 * handle for ownedBy, for use in Criteria queries.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Permission.class)
public abstract class Permission_ {

	public static volatile SingularAttribute<Permission, String> owner;
	public static volatile SingularAttribute<Permission, String> visibility;
	public static volatile SingularAttribute<Permission, Boolean> ownedBy;

}
