/*
 * Static JPA metamodel for AccountingDaten, filled by the provider so Criteria queries can name
 * its fields with type checking.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AccountingDaten.class)
public abstract class AccountingDaten_ {

	public static volatile SingularAttribute<AccountingDaten, String> sessionInput;
	public static volatile SingularAttribute<AccountingDaten, String> mandantenID;
	/**
	 * Declared Long because the metamodel boxes the entity's primitive long id.
	 */
	public static volatile SingularAttribute<AccountingDaten, Long> dbid;
	public static volatile SingularAttribute<AccountingDaten, String> sessionid;

}
