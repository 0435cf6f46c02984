/*
 * JPA static metamodel of WaterMarkConfig. The persistence provider fills each static attribute at
 * startup, and criteria queries use these attributes to name the embedded watermark fields with
 * type checking instead of strings.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WaterMarkConfig.class)
public abstract class WaterMarkConfig_ {

	/**
	 * These fields stay null until the provider has initialized the metamodel, so reading them
	 * earlier yields null.
	 */
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkPages;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkOrientation;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkFont;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkBorder;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkDocuments;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkPosition;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkContent;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkColor;
	public static volatile SingularAttribute<WaterMarkConfig, String> watermarkSize;

}
