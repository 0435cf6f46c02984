/*
 * Static metamodel for the embeddable SummaryExtern; externDocids is a SetAttribute because it
 * maps an element collection, and the other two hold single values.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SummaryExtern.class)
public abstract class SummaryExtern_ {

	public static volatile SingularAttribute<SummaryExtern, String> externUserIp;
	public static volatile SingularAttribute<SummaryExtern, Date> externTimestamp;
	public static volatile SetAttribute<SummaryExtern, String> externDocids;

}
