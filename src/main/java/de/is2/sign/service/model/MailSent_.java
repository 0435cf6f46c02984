/*
 * Static JPA metamodel of the MailSent embeddable; its handles are SetAttribute rather than
 * SingularAttribute because each field is a Set<String> element collection, so Criteria queries
 * reach the elements through a join.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MailSent.class)
public abstract class MailSent_ {

	public static volatile SetAttribute<MailSent, String> sms_unterschriebeneunterlagen;
	public static volatile SetAttribute<MailSent, String> emails_orignalunterlagen;
	public static volatile SetAttribute<MailSent, String> docs_unterschriebeneunterlagen;
	public static volatile SetAttribute<MailSent, String> emails_unterschriebeneunterlagen;
	public static volatile SetAttribute<MailSent, String> docs_orignalunterlagen;
	public static volatile SetAttribute<MailSent, String> sms_orignalunterlagen;

}
