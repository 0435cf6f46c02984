/*
 * Static JPA metamodel for SessionConfigMutable, with one volatile SingularAttribute per
 * persistent attribute so criteria queries can refer to them with type checking. Most entries are
 * Boolean flags or String values. propertiesJson and guiProperties are byte arrays,
 * waterMarkConfig has its own type, and dbid is a Long. The persistence provider assigns these
 * fields when the persistence unit starts, so they are null before then and should not be read in
 * static initializers. Each field name must match an entity attribute exactly, because the
 * provider binds them by name.
 */
package de.is2.sign.service.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SessionConfigMutable.class)
public abstract class SessionConfigMutable_ {
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> applosSupportSendPerSms;
	public static volatile SingularAttribute<SessionConfigMutable, String> externHinweisFertig;
	public static volatile SingularAttribute<SessionConfigMutable, String> externHinweisFertigKeinBerater;
	public static volatile SingularAttribute<SessionConfigMutable, String> photoUploadType;
	/**
	 * Typed byte[], so a criteria path on this attribute compares raw bytes rather than text.
	 */
	public static volatile SingularAttribute<SessionConfigMutable, byte[]> propertiesJson;
	public static volatile SingularAttribute<SessionConfigMutable, String> applosSmsText;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> photoUploadEnabled;
	public static volatile SingularAttribute<SessionConfigMutable, String> additionalValues;
	public static volatile SingularAttribute<SessionConfigMutable, String> nameDesBeratenenKunden;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> sendMAILbestaetigungberater;
	public static volatile SingularAttribute<SessionConfigMutable, String> externalPropertiesURL;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> appKundeSupport;
	public static volatile SingularAttribute<SessionConfigMutable, String> applosMailText;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> applosSupportSendPerMail;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> customerFocusSigField;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> mtanEnabled;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> applosKundeSupportSendPerSms;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> externEnabled;
	/**
	 * A path from this attribute has the type WaterMarkConfig, not a scalar, so queries reach
	 * further attributes through that type.
	 */
	public static volatile SingularAttribute<SessionConfigMutable, WaterMarkConfig> waterMarkConfig;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> uploadEnabled;
	/**
	 * Like propertiesJson, this is a byte array, so only byte-level comparison is possible in
	 * queries.
	 */
	public static volatile SingularAttribute<SessionConfigMutable, byte[]> guiProperties;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> documentEmailDownload;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> applosKundeSupportSendPerMail;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> appSupport;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> showHinweisExitNichtFertig;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> muendlicheTANUebermittlung;
	public static volatile SingularAttribute<SessionConfigMutable, String> applosLink;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> vorgangsverwaltungEnabled;
	public static volatile SingularAttribute<SessionConfigMutable, String> serverSideCallBackURL;
	public static volatile SingularAttribute<SessionConfigMutable, String> applosMailBetreff;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> smsVersandEnabled;
	public static volatile SingularAttribute<SessionConfigMutable, String> zipPassword;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> embedBioMetricDataInMailedDocuments;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> aushaendigenPflicht;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> devMode;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> beraterFocusSigField;
	public static volatile SingularAttribute<SessionConfigMutable, String> mandantenID;
	/**
	 * A Long attribute named dbid, like the generated keys of the other entities in this package.
	 */
	public static volatile SingularAttribute<SessionConfigMutable, Long> dbid;
	public static volatile SingularAttribute<SessionConfigMutable, String> mtanRecipient;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> showHiddenSignatures;
	public static volatile SingularAttribute<SessionConfigMutable, Boolean> applosAppendLink;
	public static volatile SingularAttribute<SessionConfigMutable, String> externHinweisFertigKeineMail;

	/**
	 * Although set apart from the other entries, it is bound by name in the same way as every
	 * other attribute.
	 */
	public static volatile SingularAttribute<SessionConfigMutable, String> burgerExit;

}
