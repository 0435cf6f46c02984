/*
 * JPA static metamodel for SessionNode: the persistence provider assigns these static handles when
 * the persistence unit starts, so criteria queries can name the six mapped fields with checked
 * types instead of strings.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SessionNode.class)
public abstract class SessionNode_ {

	public static volatile SingularAttribute<SessionNode, String> node;
	public static volatile SingularAttribute<SessionNode, Date> touched;
	public static volatile SingularAttribute<SessionNode, String> customerID;
	public static volatile SingularAttribute<SessionNode, String> id;
	public static volatile SingularAttribute<SessionNode, String> userID;
	public static volatile SingularAttribute<SessionNode, String> pairingCode;

}
