/*
 * Static JPA metamodel for ServerSideCallbackEntity, with one typed attribute per persistent field
 * for criteria queries. retryCount and issued are declared as Long, the boxed form of the entity's
 * primitive long fields. The persistence provider assigns all six fields at startup.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ServerSideCallbackEntity.class)
public abstract class ServerSideCallbackEntity_ {
	public static volatile SingularAttribute<ServerSideCallbackEntity, Long> retryCount;
	public static volatile SingularAttribute<ServerSideCallbackEntity, Long> dbid;
	public static volatile SingularAttribute<ServerSideCallbackEntity, String> sessionid;
	public static volatile SingularAttribute<ServerSideCallbackEntity, Long> issued;
	public static volatile SingularAttribute<ServerSideCallbackEntity, String> uri;
	public static volatile SingularAttribute<ServerSideCallbackEntity, String> nodeid;
}
