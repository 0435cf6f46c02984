/*
 * JPA static metamodel for GPSData: the persistence provider fills these volatile static fields at
 * startup, and Criteria queries use them as type-checked references to its Double attributes.
 */
package de.is2.sign.model.signature;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GPSData.class)
public abstract class GPSData_ {

	public static volatile SingularAttribute<GPSData, Double> altitude;
	public static volatile SingularAttribute<GPSData, Double> latitude;
	public static volatile SingularAttribute<GPSData, Double> accuracy;
	public static volatile SingularAttribute<GPSData, Double> altitudeAccuracy;
	public static volatile SingularAttribute<GPSData, Double> longitude;

}
