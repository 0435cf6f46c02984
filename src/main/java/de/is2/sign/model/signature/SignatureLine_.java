/*
 * Static JPA metamodel for SignatureLine, with one attribute for each persistent field, including
 * the dbid key; the provider fills them at startup for typed Criteria queries.
 */
package de.is2.sign.model.signature;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Signaturdatenbank<p/>
 * Metamodelklasse für die Unterschriftenlinie
 *
 */
@StaticMetamodel(SignatureLine.class)
public abstract class SignatureLine_ {
	/**
	 * Typed as Long because the metamodel uses boxed types for the entity's primitive long fields;
	 * serialVersionUID is static and so has no attribute.
	 */
	public static volatile SingularAttribute<SignatureLine, Long> t;
    public static volatile SingularAttribute<SignatureLine, Long> dbid;
    public static volatile SingularAttribute<SignatureLine, Long> mx;

	public static volatile SingularAttribute<SignatureLine, Long> pressure;
	public static volatile SingularAttribute<SignatureLine, Long> lx;
	public static volatile SingularAttribute<SignatureLine, Long> my;
	public static volatile SingularAttribute<SignatureLine, Long> ly;
}
