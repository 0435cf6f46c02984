/*
 * JPA static metamodel for DatabaseVersion, exposing its single String attribute to type-safe
 * Criteria queries.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DatabaseVersion.class)
@SuppressWarnings("all")
public abstract class DatabaseVersion_ {

	public static volatile SingularAttribute<DatabaseVersion, String> version;

}
