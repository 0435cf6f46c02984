/*
 * Typed criteria-query handles for ShortURL's four mapped fields, assigned by the JPA provider
 * when the persistence unit starts and null before then.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ShortURL.class)
public abstract class ShortURL_ {

	public static volatile SingularAttribute<ShortURL, Date> created;
	public static volatile SingularAttribute<ShortURL, Long> dbid;
	public static volatile SingularAttribute<ShortURL, String> id;
	public static volatile SingularAttribute<ShortURL, String> url;

}
