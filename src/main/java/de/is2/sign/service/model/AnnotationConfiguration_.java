/*
 * Static JPA metamodel for AnnotationConfiguration, which the provider populates at startup so
 * Criteria queries can reference its attributes with compile-time types. Next to AnnotationData_,
 * it adds baseid, defaulttext, script, exactlen and maxlen, and it has no moveable,
 * servertimestamp or text.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AnnotationConfiguration.class)
public abstract class AnnotationConfiguration_ {

	/**
	 * A ListAttribute rather than a SingularAttribute, so Criteria code reaches the string
	 * elements through a join instead of a plain get.
	 */
	public static volatile ListAttribute<AnnotationConfiguration, String> possibleValues;
	/**
	 * exactlen and maxlen are Integer attributes, so Criteria comparisons on them are numeric.
	 */
	public static volatile SingularAttribute<AnnotationConfiguration, Integer> exactlen;
	public static volatile SingularAttribute<AnnotationConfiguration, String> visibility;
	public static volatile SingularAttribute<AnnotationConfiguration, String> textcolor;
	public static volatile SingularAttribute<AnnotationConfiguration, String> quickinfo;
	public static volatile SingularAttribute<AnnotationConfiguration, String> baseid;
	public static volatile SingularAttribute<AnnotationConfiguration, String> type;
	public static volatile SingularAttribute<AnnotationConfiguration, String> defaulttext;
	/**
	 * The Boolean flags required, readonly and multiline are boxed types, so Criteria predicates
	 * on them can also test for null.
	 */
	public static volatile SingularAttribute<AnnotationConfiguration, Boolean> required;
	public static volatile SingularAttribute<AnnotationConfiguration, String> script;
	public static volatile SingularAttribute<AnnotationConfiguration, String> backgroundcolor;
	public static volatile SingularAttribute<AnnotationConfiguration, String> bordercolor;
	public static volatile SingularAttribute<AnnotationConfiguration, Integer> posindex;
	public static volatile SingularAttribute<AnnotationConfiguration, Integer> size;
	public static volatile SingularAttribute<AnnotationConfiguration, Boolean> readonly;
	/**
	 * The generated database key, distinct from the string id attribute below.
	 */
	public static volatile SingularAttribute<AnnotationConfiguration, Long> dbid;
	public static volatile SingularAttribute<AnnotationConfiguration, Boolean> multiline;
	public static volatile SingularAttribute<AnnotationConfiguration, String> textalign;
	public static volatile SingularAttribute<AnnotationConfiguration, String> bordersize;
	public static volatile SingularAttribute<AnnotationConfiguration, String> borderstyle;
	/**
	 * PagePosition is a single-valued attribute, and a Criteria path can go on into its own fields
	 * with further get calls.
	 */
	public static volatile SingularAttribute<AnnotationConfiguration, PagePosition> position;
	/**
	 * This String id is a separate attribute from the numeric dbid key.
	 */
	public static volatile SingularAttribute<AnnotationConfiguration, String> id;
	public static volatile SingularAttribute<AnnotationConfiguration, Integer> maxlen;
	public static volatile SingularAttribute<AnnotationConfiguration, String> font;

}
