/*
 * JPA static metamodel for the Document entity, letting Criteria queries reference its attributes
 * with compile-time types instead of strings. The persistence provider fills these volatile static
 * fields at startup, so they remain null until then. SetAttribute fields mark mapped collections
 * treated as sets, the single ListAttribute keeps element order, and SingularAttribute covers
 * plain values, embeddables and byte arrays stored as one value. Element types include the
 * signature configuration and data types from the signature model package.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Document.class)
@SuppressWarnings("all")
public abstract class Document_ {

	/**
	 * imageMap, signatureMap, annotationMap, annotationConfigMap and signatureConfigMap are all
	 * mapped as sets, so joins over them yield unordered elements.
	 */
	public static volatile SetAttribute<Document, ImageAnnotationData> imageMap;
	public static volatile SingularAttribute<Document, Boolean> hasbeenread;
	public static volatile SingularAttribute<Document, String> cryptUserPassword;
	public static volatile SingularAttribute<Document, Boolean> hasSignedSignatureFields;
	/**
	 * Typed by the DocumentStorage embeddable, so paths can continue into its fields such as
	 * fileSize or uploadedSize.
	 */
	public static volatile SingularAttribute<Document, DocumentStorage> documentStorage;
	public static volatile SingularAttribute<Document, Boolean> mustbesigned;
	public static volatile SingularAttribute<Document, Boolean> uploadedByUser;
	public static volatile SetAttribute<Document, SignatureData> signatureMap;
	public static volatile SingularAttribute<Document, Boolean> readonly;
	public static volatile SingularAttribute<Document, Integer> numberOfPages;
	public static volatile SetAttribute<Document, AnnotationData> annotationMap;
	public static volatile SingularAttribute<Document, String> additionalInfo;
	public static volatile SingularAttribute<Document, String> id;
	public static volatile SingularAttribute<Document, Boolean> canWriteInAppendMode;
	public static volatile SingularAttribute<Document, Boolean> maybedeletedbyuser;
	/**
	 * The byte-array attributes are single-valued, so queries address each array as one whole
	 * value.
	 */
	public static volatile SingularAttribute<Document, byte[]> additionalData;
	public static volatile SingularAttribute<Document, Boolean> hasbeenedited;
	public static volatile SingularAttribute<Document, String> ratios;
	public static volatile SingularAttribute<Document, byte[]> signedDocument;
	public static volatile SingularAttribute<Document, Boolean> allowFormEditing;
	public static volatile SingularAttribute<Document, String> owner;
	/**
	 * Product is a single-valued reference and can be joined like an association.
	 */
	public static volatile SingularAttribute<Document, Product> product;
	public static volatile SingularAttribute<Document, Boolean> mustberead;
	public static volatile SetAttribute<Document, AnnotationConfiguration> annotationConfigMap;
	public static volatile SingularAttribute<Document, byte[]> signedDocumentWithoutBioData;
	public static volatile SingularAttribute<Document, Boolean> hasbeenchanged;
	public static volatile SingularAttribute<Document, Long> dbid;
	public static volatile SetAttribute<Document, SignatureConfig> signatureConfigMap;
	public static volatile SingularAttribute<Document, String> displayname;
	public static volatile SingularAttribute<Document, Integer> addedPages;
	public static volatile SingularAttribute<Document, String> ownerPasswordForReading;
	/**
	 * pageThumbNails is the only ListAttribute here, so it is the one collection on which queries
	 * can rely on element order.
	 */
	public static volatile ListAttribute<Document, ImageStorage> pageThumbNails;
	public static volatile SingularAttribute<Document, String> cryptOwnerPassword;
	public static volatile SingularAttribute<Document, Boolean> gwgImage;
	public static volatile SingularAttribute<Document, Boolean> isUserAusgefuellt;

}
