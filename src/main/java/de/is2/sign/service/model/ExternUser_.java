/*
 * Static JPA metamodel for the ExternUser entity: each public static field names one persistent
 * attribute together with its owning type and Java type, so Criteria API queries can refer to
 * attributes without string names. The persistence provider assigns these fields when it
 * initializes its metamodel, and until then they are null.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The annotation binds this class to ExternUser; the class is abstract and has no instance
 * members, so only its static fields are ever read.
 */
@javax.persistence.metamodel.StaticMetamodel(ExternUser.class)
public abstract class ExternUser_ {
	/**
	 * volatile makes the provider's assignment of each descriptor visible to every thread that
	 * later reads it.
	 */
	public static volatile SingularAttribute<ExternUser, Boolean> dsgvoDeclined;
	public static volatile SingularAttribute<ExternUser, Integer> orderNumber;
	public static volatile SingularAttribute<ExternUser, Boolean> sendEmails;
	public static volatile SingularAttribute<ExternUser, String> subject;
	/**
	 * roles is the only SetAttribute here, so criteria code must join it as a collection of
	 * strings rather than read it as a single value.
	 */
	public static volatile SetAttribute<ExternUser, String> roles;
	public static volatile SingularAttribute<ExternUser, Boolean> tokenused;
	public static volatile SingularAttribute<ExternUser, String> springSessionID;
	public static volatile SingularAttribute<ExternUser, String> userid;
	public static volatile SingularAttribute<ExternUser, Boolean> singleSignOnEnabled;
	public static volatile SingularAttribute<ExternUser, String> token;
	public static volatile SingularAttribute<ExternUser, String> password;
	public static volatile SingularAttribute<ExternUser, String> sender;
	public static volatile SingularAttribute<ExternUser, Boolean> syncedit;
	public static volatile SingularAttribute<ExternUser, Long> dbid;
	public static volatile SingularAttribute<ExternUser, String> recipient;
	public static volatile SingularAttribute<ExternUser, String> callbackURL;
	public static volatile SingularAttribute<ExternUser, String> roletype;
	public static volatile SingularAttribute<ExternUser, String> text;
	public static volatile SingularAttribute<ExternUser, Boolean> dsgvoAbfrage;
	public static volatile SingularAttribute<ExternUser, String> recipientsms;
	public static volatile SingularAttribute<ExternUser, Boolean> vorgangfertig;
}
