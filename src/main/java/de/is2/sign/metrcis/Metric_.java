/*
 * Static JPA metamodel for Metric; the provider fills each attribute at startup so Criteria
 * queries can name Metric fields with type checking.
 */
package de.is2.sign.metrcis;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Metric.class)
public abstract class Metric_ {

	public static volatile SingularAttribute<Metric, byte[]> trace;
	/**
	 * Typed Long because metamodel attributes use the boxed form of the entity's primitive long.
	 */
	public static volatile SingularAttribute<Metric, Long> payloadsize;
	public static volatile SingularAttribute<Metric, Long> dbid;
	public static volatile SingularAttribute<Metric, MetricsEventType> eventtype;
	public static volatile SingularAttribute<Metric, MetricsEvent> event;
	public static volatile SingularAttribute<Metric, Date> timestamp;

}
