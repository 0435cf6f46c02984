/*
 * JPA static metamodel giving criteria queries typed references to QESData's data blob and dbid
 * key.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(QESData.class)
public abstract class QESData_ {
	public static volatile SingularAttribute<QESData, byte[]> data;
	public static volatile SingularAttribute<QESData, Long> dbid;
}
