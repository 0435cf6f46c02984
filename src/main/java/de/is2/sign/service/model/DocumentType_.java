/*
 * JPA static metamodel for DocumentType, exposing its columns to Criteria queries. The provider
 * assigns the fields when the persistence unit initialises.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentType.class)
@SuppressWarnings("all")
public abstract class DocumentType_ {

	public static volatile SingularAttribute<DocumentType, Boolean> TIF;
	public static volatile SingularAttribute<DocumentType, Boolean> PDF;
	public static volatile SingularAttribute<DocumentType, Boolean> BMP;
	public static volatile SingularAttribute<DocumentType, Boolean> GIF;
	public static volatile SingularAttribute<DocumentType, Boolean> canbesigned;
	public static volatile SingularAttribute<DocumentType, Boolean> PNG;
	public static volatile SingularAttribute<DocumentType, Boolean> JPEG;
	/**
	 * file_extension and category are the String columns that identify a type; canbesigned is the
	 * stored flag.
	 */
	public static volatile SingularAttribute<DocumentType, String> file_extension;
	public static volatile SingularAttribute<DocumentType, String> category;

}
