/*
 * Static JPA metamodel of MailData with 36 String-typed attribute handles for building Criteria
 * queries over its fields. The persistence provider fills the volatile fields when the persistence
 * unit is initialised; volatile makes that one-time assignment visible to every thread that reads
 * them afterwards, and any read before initialisation sees null.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MailData.class)
public abstract class MailData_ {

	/**
	 * Every handle here is a SingularAttribute of String, so paths built from them are
	 * Path<String> and accept string predicates such as like or equal.
	 */
	public static volatile SingularAttribute<MailData, String> note;
	public static volatile SingularAttribute<MailData, String> returnPath;
	/**
	 * The text_ and subject_ handles pair up by suffix, for example text_fertig with
	 * subject_fertig and text_tan with subject_tan; every subject_ handle has a text_ partner,
	 * while text_tan_sms has no subject_ counterpart.
	 */
	public static volatile SingularAttribute<MailData, String> text_fertig;
	/**
	 * The empfaenger handles differ by suffix, such as SMS, Kopie, BCC, Extern and Applos; each is
	 * still a single-valued String attribute, not a collection attribute.
	 */
	public static volatile SingularAttribute<MailData, String> empfaenger;
	public static volatile SingularAttribute<MailData, String> empfaengerSMS;
	public static volatile SingularAttribute<MailData, String> text_mustberead;
	public static volatile SingularAttribute<MailData, String> empfaengerKopie;
	public static volatile SingularAttribute<MailData, String> subject_orignalunterlagen;
	public static volatile SingularAttribute<MailData, String> empfaengerKundeSMSApplos;
	public static volatile SingularAttribute<MailData, String> empfaengerKundeApplos;
	public static volatile SingularAttribute<MailData, String> subject_extern;
	public static volatile SingularAttribute<MailData, String> text_zurueckholen;
	public static volatile SingularAttribute<MailData, String> subject_tan;
	public static volatile SingularAttribute<MailData, String> subject_fertig;
	public static volatile SingularAttribute<MailData, String> subject_zurueckholen;
	public static volatile SingularAttribute<MailData, String> text_passwort;
	public static volatile SingularAttribute<MailData, String> text_extern;
	public static volatile SingularAttribute<MailData, String> subject_abgeschlossen;
	public static volatile SingularAttribute<MailData, String> subject_erinnerung;
	public static volatile SingularAttribute<MailData, String> mailMode;
	public static volatile SingularAttribute<MailData, String> empfaengerBCC;
	public static volatile SingularAttribute<MailData, String> text_tan_sms;
	public static volatile SingularAttribute<MailData, String> text_abgeschlossen;
	public static volatile SingularAttribute<MailData, String> text_orignalunterlagen;
	public static volatile SingularAttribute<MailData, String> empfaengerApplos;
	public static volatile SingularAttribute<MailData, String> empfaengerExtern;
	public static volatile SingularAttribute<MailData, String> empfaengerSMSExtern;
	public static volatile SingularAttribute<MailData, String> subject_passwort;
	public static volatile SingularAttribute<MailData, String> empfaengerCCExtern;
	public static volatile SingularAttribute<MailData, String> empfaengerSMSApplos;
	public static volatile SingularAttribute<MailData, String> empfaengerBCCExtern;
	public static volatile SingularAttribute<MailData, String> replyTo;
	public static volatile SingularAttribute<MailData, String> salutation;
	public static volatile SingularAttribute<MailData, String> text_tan;
	public static volatile SingularAttribute<MailData, String> text_erinnerung;
	public static volatile SingularAttribute<MailData, String> subject_mustberead;

}
