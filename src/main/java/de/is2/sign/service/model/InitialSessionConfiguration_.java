/*
 * Holds the JPA static metamodel of InitialSessionConfiguration, with one typed attribute handle
 * per persistent field, used to build Criteria API queries and paths without writing field names
 * as strings. The persistence provider assigns every field when the persistence unit starts, so
 * reading one earlier yields null.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InitialSessionConfiguration.class)
public abstract class InitialSessionConfiguration_ {

	/**
	 * The second type argument fixes each attribute's Java type, so a Criteria comparison against
	 * zuLesendeEmailInhalt only type-checks with a String value.
	 */
	public static volatile SingularAttribute<InitialSessionConfiguration, String> zuLesendeEmailInhalt;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> emailEmpfaengerKopie;
	/**
	 * Boolean handles such as this one give a Path<Boolean>, which fits Criteria predicates like
	 * isTrue directly.
	 */
	public static volatile SingularAttribute<InitialSessionConfiguration, Boolean> embedBiometricData;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> userFullName;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> unterschriebenEmailBetreff;
	public static volatile SingularAttribute<InitialSessionConfiguration, Boolean> smsVersandEnabled;
	public static volatile SingularAttribute<InitialSessionConfiguration, Boolean> photoUploadEnabled;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> nameDesBeratenenKunden;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> emailEmpfaenger;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> externalPropertiesURL;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> foruser;
	/**
	 * The only Long-typed attribute in this metamodel.
	 */
	public static volatile SingularAttribute<InitialSessionConfiguration, Long> dbid;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> displayname;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> zuLesendeEmailBetreff;
	public static volatile SingularAttribute<InitialSessionConfiguration, Boolean> uploadEnabled;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> callbackURL;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> userEmail;
	public static volatile SingularAttribute<InitialSessionConfiguration, String> unterschriebenEmailInhalt;

}
