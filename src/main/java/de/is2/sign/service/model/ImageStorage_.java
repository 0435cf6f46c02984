/*
 * Static JPA metamodel for ImageStorage, exposing the blob and key descriptors that the provider
 * fills at initialization.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@javax.persistence.metamodel.StaticMetamodel(ImageStorage.class)
public abstract class ImageStorage_ {
	public static volatile SingularAttribute<ImageStorage, byte[]> binarydata;
	public static volatile SingularAttribute<ImageStorage, Long> dbid;
}
