/*
 * JPA static metamodel for the DocumentStorage embeddable. It covers the persisted fields only, so
 * the transient checksum has no entry; the provider populates the entries at startup.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentStorage.class)
@SuppressWarnings("all")
public abstract class DocumentStorage_ {

	public static volatile SingularAttribute<DocumentStorage, String> uploadedFileName;
	public static volatile SingularAttribute<DocumentStorage, DocumentType> documentType;
	public static volatile SingularAttribute<DocumentStorage, Long> fileSize;
	public static volatile SingularAttribute<DocumentStorage, Long> uploadedSize;
	public static volatile SingularAttribute<DocumentStorage, byte[]> fileImage;

}
