/*
 * Static JPA metamodel for the Session entity. The provider assigns each typed handle when the
 * persistence unit starts, and criteria code such as SessionSearchFilter passes them to
 * sessionRoot.get to get checked types instead of attribute names. SingularAttribute entries map
 * one value per row; SetAttribute entries map collections. Field names must match the entity's
 * fields exactly, spelling included, or the provider does not assign the handle.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Session.class)
public abstract class Session_ {
	public static volatile SingularAttribute<Session, InitialSessionConfiguration> initalSessionConfiguration;
	/**
	 * SessionSearchFilter compares this with false when withoutCompleted is set.
	 */
	public static volatile SingularAttribute<Session, Boolean> sucessfullyCompleted;
	public static volatile SingularAttribute<Session, Boolean> extern;
	public static volatile SingularAttribute<Session, MailData> maildata;
	public static volatile SingularAttribute<Session, String> customInfo;
	public static volatile SingularAttribute<Session, Integer> numberOfSignaturesNeededWithOptional;
	public static volatile SingularAttribute<Session, SessionConfigMutable> sessionConfigMutable;
	public static volatile SingularAttribute<Session, Integer> numberOfFormFields;
	public static volatile SingularAttribute<Session, CLIENTPLATFORM> clientType;
	/**
	 * Compared with false for withoutDeleted and with true for onlyDeleted.
	 */
	public static volatile SingularAttribute<Session, Boolean> markedAsDeleted;
	public static volatile SingularAttribute<Session, String> callbackURL;
	/**
	 * Collection handles like this cannot be used with equal; queries reach them through joins or
	 * size and membership expressions.
	 */
	public static volatile SetAttribute<Session, Aushaendigung> ausgehaendigt;
	/**
	 * Used in an IN predicate when the filter is given a list of session ids.
	 */
	public static volatile SingularAttribute<Session, String> id;
	public static volatile SingularAttribute<Session, Integer> numberOfSignaturesNeededDone;
	public static volatile SingularAttribute<Session, SummaryExtern> summaryExtern;
	public static volatile SingularAttribute<Session, Integer> numberOfFormFieldsFilled;
	public static volatile SingularAttribute<Session, String> callbackURLFertigstellen;
	public static volatile SingularAttribute<Session, byte[]> blobData;
	/**
	 * Compared strictly against createdBefore and createdAfter.
	 */
	public static volatile SingularAttribute<Session, Date> created;
	public static volatile SingularAttribute<Session, String> displaycustomer;
	/**
	 * The needsToRemind option selects rows where this is false.
	 */
	public static volatile SingularAttribute<Session, Boolean> didReminder;
	/**
	 * Combined with touched in a CASE to pick the later of the two times; rows may hold null here,
	 * and the filter covers that with coalesce.
	 */
	public static volatile SingularAttribute<Session, Date> touchedextern;
	/**
	 * The predicate from SessionSearchFilter.where always requires this to be false.
	 */
	public static volatile SingularAttribute<Session, Boolean> isTemplate;
	public static volatile SingularAttribute<Session, Long> dbid;
	public static volatile SingularAttribute<Session, Boolean> zustimmungOriginalVersand;
	public static volatile SingularAttribute<Session, Boolean> offlineAvailable;
	public static volatile SingularAttribute<Session, Date> lastModified;
	public static volatile SingularAttribute<Session, Boolean> papiercheck;
	public static volatile SingularAttribute<Session, MailSent> mailsent;
	public static volatile SetAttribute<Session, Product> productList;
	public static volatile SingularAttribute<Session, Downloader> downloader;
	/**
	 * The value the filter falls back to when touchedextern is null or not later.
	 */
	public static volatile SingularAttribute<Session, Date> touched;
	public static volatile SingularAttribute<Session, String> processStep;
	public static volatile SingularAttribute<Session, Boolean> zustimmungUnterschriebenVersand;
	public static volatile SingularAttribute<Session, Boolean> ausgehaendigtOriginal;
	public static volatile SingularAttribute<Session, Boolean> valid;
	public static volatile SingularAttribute<Session, String> fotoGesendetAuswahl;
	public static volatile SingularAttribute<Session, Integer> numberOfSignaturesNeeded;
	public static volatile SetAttribute<Session, String> share;
	public static volatile SingularAttribute<Session, String> summary;
	public static volatile SingularAttribute<Session, Integer> numberOfSignatures;
	public static volatile SingularAttribute<Session, String> transaktionsnummer;
	public static volatile SingularAttribute<Session, Boolean> multipleUsers;
	public static volatile SingularAttribute<Session, Date> initalCreation;
	public static volatile SingularAttribute<Session, QESData> qesdata;
	public static volatile SetAttribute<Session, Document> documentList;
	public static volatile SingularAttribute<Session, String> displayname;
	public static volatile SingularAttribute<Session, String> offlinePairingCode;
	public static volatile SingularAttribute<Session, Boolean> isOffline;
	public static volatile SetAttribute<Session, ExternUser> externUserList;
	/**
	 * Matched against the trimmed, lowercased user string from the filter.
	 */
	public static volatile SingularAttribute<Session, String> user;
}
