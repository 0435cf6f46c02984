/*
 * Static JPA metamodel of the Mobile entity, with one handle per persistent field for Criteria
 * queries, such as filtering by deviceID or ordering by lastUsed. The deprecated applos field
 * still has a handle because it remains mapped.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Mobile.class)
public abstract class Mobile_ {

	public static volatile SingularAttribute<Mobile, Date> lastUsed;
	public static volatile SingularAttribute<Mobile, String> phoneNumber;
	public static volatile SingularAttribute<Mobile, String> displayName;
	public static volatile SingularAttribute<Mobile, String> pairingCodeUsed;
	/**
	 * dbid is the generated key, whereas id is the string that Mobile uses for equality.
	 */
	public static volatile SingularAttribute<Mobile, Long> dbid;
	public static volatile SingularAttribute<Mobile, String> springSessionID;
	public static volatile SingularAttribute<Mobile, String> wifiID;
	public static volatile SingularAttribute<Mobile, Date> initalCreation;
	public static volatile SingularAttribute<Mobile, String> id;
	public static volatile SingularAttribute<Mobile, Boolean> applos;
	public static volatile SingularAttribute<Mobile, String> deviceID;

}
