/*
 * Static JPA metamodel for User: each public static field names one persistent attribute, so
 * Criteria queries can refer to User fields in a typed way instead of by string. The fields stay
 * null until the persistence provider assigns them, so reading them before the persistence unit
 * has started yields null.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for User, filled in by the persistence provider at startup.
 */
@StaticMetamodel(User.class)
public abstract class User_ {
	public static volatile SingularAttribute<User, Long> dbid;
	public static volatile SingularAttribute<User, String> id;
	public static volatile SingularAttribute<User, String> fullName;
	public static volatile SingularAttribute<User, String> surname;
	public static volatile SingularAttribute<User, String> title;
	public static volatile SingularAttribute<User, String> phone;
	public static volatile SingularAttribute<User, String> email;
	public static volatile SingularAttribute<User, String> language;
	public static volatile SingularAttribute<User, String> customizing;
	public static volatile SingularAttribute<User, String> roles;
	public static volatile SingularAttribute<User, String> metaInfo;
	public static volatile SingularAttribute<User, String> ssotoken;
	/**
	 * The only collection attribute here, so a criteria query reaches the Mobile entries through a
	 * join rather than through a plain path get.
	 */
	public static volatile SetAttribute<User, Mobile> mobileListe;
}
