/*
 * Static JPA metamodel for ImageAnnotationData, with one public static volatile descriptor per
 * persistent field. The provider sets these descriptors when its metamodel is initialized, and
 * Criteria queries use them to name fields type-safely.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@javax.persistence.metamodel.StaticMetamodel(ImageAnnotationData.class)
public abstract class ImageAnnotationData_ {
	public static volatile SingularAttribute<ImageAnnotationData, String> image;
	public static volatile SingularAttribute<ImageAnnotationData, String> size;
	public static volatile SingularAttribute<ImageAnnotationData, Long> dbid;
	public static volatile SingularAttribute<ImageAnnotationData, String> servertimestamp;
	/**
	 * moveable appears as Boolean even though the entity field is a primitive boolean, because
	 * metamodel attributes use the wrapper type.
	 */
	public static volatile SingularAttribute<ImageAnnotationData, Boolean> moveable;
	public static volatile SingularAttribute<ImageAnnotationData, PagePosition> position;
	public static volatile SingularAttribute<ImageAnnotationData, String> id;
	public static volatile SingularAttribute<ImageAnnotationData, String> font;
}
