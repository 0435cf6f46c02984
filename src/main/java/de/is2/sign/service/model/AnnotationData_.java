/*
 * Static JPA metamodel for AnnotationData, populated by the provider so Criteria queries can refer
 * to its persistent attributes with checked types.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AnnotationData.class)
public abstract class AnnotationData_ {

	/**
	 * A ListAttribute because the entity field is an ordered element collection, so queries on its
	 * elements need a join.
	 */
	public static volatile ListAttribute<AnnotationData, String> possibleValues;
	public static volatile SingularAttribute<AnnotationData, String> visibility;
	/**
	 * moveable appears here but not in the AnnotationConfiguration metamodel.
	 */
	public static volatile SingularAttribute<AnnotationData, Boolean> moveable;
	public static volatile SingularAttribute<AnnotationData, String> textcolor;
	public static volatile SingularAttribute<AnnotationData, String> quickinfo;
	public static volatile SingularAttribute<AnnotationData, String> type;
	public static volatile SingularAttribute<AnnotationData, Boolean> required;
	public static volatile SingularAttribute<AnnotationData, String> backgroundcolor;
	public static volatile SingularAttribute<AnnotationData, String> bordercolor;
	public static volatile SingularAttribute<AnnotationData, Integer> posindex;
	/**
	 * Queries use the attribute name size, and the quoted column name from the entity mapping is
	 * applied by the provider.
	 */
	public static volatile SingularAttribute<AnnotationData, Integer> size;
	public static volatile SingularAttribute<AnnotationData, Boolean> readonly;
	public static volatile SingularAttribute<AnnotationData, Long> dbid;
	/**
	 * A String attribute, so Criteria ordering or range checks on it compare text character by
	 * character and not as points in time.
	 */
	public static volatile SingularAttribute<AnnotationData, String> servertimestamp;
	public static volatile SingularAttribute<AnnotationData, Boolean> multiline;
	public static volatile SingularAttribute<AnnotationData, String> textalign;
	public static volatile SingularAttribute<AnnotationData, String> bordersize;
	public static volatile SingularAttribute<AnnotationData, String> borderstyle;
	/**
	 * Refers to the embedded PagePosition, whose own fields can be reached by chaining get on this
	 * path.
	 */
	public static volatile SingularAttribute<AnnotationData, PagePosition> position;
	public static volatile SingularAttribute<AnnotationData, String> id;
	public static volatile SingularAttribute<AnnotationData, String> text;
	public static volatile SingularAttribute<AnnotationData, String> font;

}
