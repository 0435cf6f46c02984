/*
 * JPA static metamodel for the Downloader entity. Every attribute is single-valued: String fields
 * for addressing, message content and credentials, a Boolean flag for sending a password mail, and
 * a Long database id. The provider populates the fields when the persistence unit starts, so
 * Criteria queries can reference them type-safely.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Downloader.class)
@SuppressWarnings("all")
public abstract class Downloader_ {

	public static volatile SingularAttribute<Downloader, String> note;
	public static volatile SingularAttribute<Downloader, String> role;
	/**
	 * sendPwMail is the only Boolean attribute; dbid is the only Long.
	 */
	public static volatile SingularAttribute<Downloader, Boolean> sendPwMail;
	public static volatile SingularAttribute<Downloader, String> subject;
	public static volatile SingularAttribute<Downloader, String> sessionid;
	public static volatile SingularAttribute<Downloader, String> recipientMail;
	public static volatile SingularAttribute<Downloader, String> password;
	public static volatile SingularAttribute<Downloader, String> sender;
	public static volatile SingularAttribute<Downloader, Long> dbid;
	public static volatile SingularAttribute<Downloader, String> text;
	public static volatile SingularAttribute<Downloader, String> salutation;
	public static volatile SingularAttribute<Downloader, String> recipientMailcc;
	public static volatile SingularAttribute<Downloader, String> recipientSMS;
	public static volatile SingularAttribute<Downloader, String> username;

}
