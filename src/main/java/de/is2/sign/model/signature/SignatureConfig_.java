/*
 * Static metamodel for SignatureConfig: the persistence provider sets each volatile field when the
 * persistence unit starts. Criteria queries use these fields in place of attribute name strings,
 * so a field renamed in the entity but not here surfaces when the provider binds them rather than
 * as a silent query mismatch.
 */
package de.is2.sign.model.signature;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SignatureConfig.class)
public abstract class SignatureConfig_ {

	public static volatile SingularAttribute<SignatureConfig, Boolean> appendonly;
	public static volatile SingularAttribute<SignatureConfig, String> techid;
	public static volatile SingularAttribute<SignatureConfig, String> role;
	public static volatile SingularAttribute<SignatureConfig, Integer> exactlen;
	public static volatile SingularAttribute<SignatureConfig, String> textcolor;
	public static volatile SingularAttribute<SignatureConfig, String> quickinfo;
	/**
	 * A query such as equal(root.get(source), SOURCE_PDF) misses rows whose source is null,
	 * although isFromPDF counts those as PDF.
	 */
	public static volatile SingularAttribute<SignatureConfig, String> source;
	public static volatile SingularAttribute<SignatureConfig, Boolean> required;
	public static volatile SingularAttribute<SignatureConfig, String> backgroundcolor;
	/**
	 * Typed as java.util.Date, but with TemporalType.DATE the stored value carries no time of day,
	 * so compare against date-only values.
	 */
	public static volatile SingularAttribute<SignatureConfig, Date> gebdat;
	public static volatile SingularAttribute<SignatureConfig, Boolean> signatureexists;
	public static volatile SingularAttribute<SignatureConfig, String> id;
	public static volatile SingularAttribute<SignatureConfig, String> externRole;
	public static volatile SingularAttribute<SignatureConfig, Boolean> showlocation;
	public static volatile SingularAttribute<SignatureConfig, String> misc;
	public static volatile SingularAttribute<SignatureConfig, String> visibility;
	public static volatile SingularAttribute<SignatureConfig, String> vorname;
	public static volatile SingularAttribute<SignatureConfig, String> anrede;
	public static volatile SingularAttribute<SignatureConfig, String> version;
	public static volatile SingularAttribute<SignatureConfig, String> script;
	public static volatile SingularAttribute<SignatureConfig, String> bordercolor;
	public static volatile SingularAttribute<SignatureConfig, String> ort;
	public static volatile SingularAttribute<SignatureConfig, Integer> posindex;
	public static volatile SingularAttribute<SignatureConfig, String> textsearch;
	public static volatile SingularAttribute<SignatureConfig, Boolean> showtext;
	/**
	 * dbid is the generated key; id is the string that hashCode uses.
	 */
	public static volatile SingularAttribute<SignatureConfig, Long> dbid;
	public static volatile SingularAttribute<SignatureConfig, String> displayname;
	public static volatile SingularAttribute<SignatureConfig, String> textalign;
	public static volatile SingularAttribute<SignatureConfig, String> nachname;
	public static volatile SingularAttribute<SignatureConfig, String> bordersize;
	public static volatile SingularAttribute<SignatureConfig, String> borderstyle;
	/**
	 * position is the embedded PagePosition; its parts are reached through PagePosition_, for
	 * example root.get(position).get(PagePosition_.page).
	 */
	public static volatile SingularAttribute<SignatureConfig, PagePosition> position;
	public static volatile SingularAttribute<SignatureConfig, Boolean> showdate;
	public static volatile SingularAttribute<SignatureConfig, Integer> maxlen;
	public static volatile SingularAttribute<SignatureConfig, String> font;

}
