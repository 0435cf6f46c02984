/*
 * JPA static metamodel for the Aushaendigung entity, for building type-safe Criteria queries and
 * path expressions without string attribute names. The persistence provider fills each static
 * field when the persistence unit starts, so the fields stay null before that. They are volatile
 * so every thread sees the provider's writes. SetAttribute and MapAttribute mark mapped
 * collections, and SingularAttribute marks plain values.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Aushaendigung.class)
@SuppressWarnings("all")
public abstract class Aushaendigung_ {

	public static volatile SingularAttribute<Aushaendigung, String> zipPw;
	public static volatile SingularAttribute<Aushaendigung, Boolean> abschliesen;
	/**
	 * docSize is mapped as a map from String keys to Integer values, so Criteria joins on it
	 * expose both key and value paths.
	 */
	public static volatile MapAttribute<Aushaendigung, String, Integer> docSize;
	public static volatile SetAttribute<Aushaendigung, String> docids;
	public static volatile SetAttribute<Aushaendigung, String> typen;
	public static volatile SingularAttribute<Aushaendigung, String> bestaetigungsToken;
	public static volatile SingularAttribute<Aushaendigung, Long> dbid;
	public static volatile SetAttribute<Aushaendigung, String> sms;
	public static volatile SingularAttribute<Aushaendigung, Date> bestaetigtTimestamp;
	public static volatile SingularAttribute<Aushaendigung, String> userIP;
	public static volatile SingularAttribute<Aushaendigung, String> zipInfo;
	public static volatile SetAttribute<Aushaendigung, String> email;
	public static volatile SingularAttribute<Aushaendigung, Date> timestamp;

}
