/*
 * JPA static metamodel for the Auswertung entity: each attribute is single-valued and typed by its
 * Java class. The persistence provider assigns the fields at startup, after which they can be used
 * in type-safe Criteria queries.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Auswertung.class)
@SuppressWarnings("all")
public abstract class Auswertung_ {

	public static volatile SingularAttribute<Auswertung, String> mandantenID;
	public static volatile SingularAttribute<Auswertung, Integer> signCount;
	public static volatile SingularAttribute<Auswertung, Integer> docCount;
	public static volatile SingularAttribute<Auswertung, String> id;
	public static volatile SingularAttribute<Auswertung, String> event;
	public static volatile SingularAttribute<Auswertung, String> userID;
	public static volatile SingularAttribute<Auswertung, Date> timestamp;

}
