/*
 * Declares the session settings that can be read and changed at run time, mostly as getter and
 * setter pairs, plus several getters with no setter. Boxed Boolean getters may return null where
 * the primitive boolean ones cannot, so callers that unbox them must check for null first. Some
 * getters repeat the signatures of ISessionConfigImmutable, so one class implementing both
 * interfaces satisfies each such pair with a single method.
 */
package de.is2.sign.service.model;

/** Represents the "mutable" part of a {@link SessionConfig} object. You may directly serialize objects of this type to formjs. */
public interface ISessionConfigMutable {

	/**
	 * The three backend handout values are read-only through this interface; no setters are
	 * declared for them.
	 */
	String getBackendHandoutRecipient ();

	String getBackendHandoutFormat ();

	String getBackendHandoutPassword ();

	Boolean getEinverstaendnisRequired ();

	/**
	 * Same signature as in ISessionConfigImmutable, so an implementer of both supplies one method
	 * for both.
	 */
	Boolean getDefaultEmpfaengerReadOnly ();

	void setDefaultEmpfaengerReadOnly (Boolean b);

	Boolean getDefaultEmpfaengerReadOnlyExtern ();

	void setDefaultEmpfaengerReadOnlyExtern (Boolean b);

	boolean isPhotoUploadEnabled ();

	void setPhotoUploadEnabled (boolean photoUploadEnabled);

	/** may return <code>null</code>, "wacom" or "manual". */
	String getPhotoUploadType ();

	/**
	 * The interface does not restrict the argument; the values documented on the getter are null,
	 * "wacom" or "manual".
	 */
	void setPhotoUploadType (String photoUploadType);

	boolean isAushaendigenPflicht ();

	void setAushaendigenPflicht (boolean aushaendigenPflicht);

	boolean isUploadEnabled ();

	void setUploadEnabled (boolean uploadEnabled);

	void setExternalPropertiesURL (String externalPropertiesURL);

	/** @see #setExternalPropertiesURL(String) */
	String getExternalPropertiesURL ();

	String getNameDesBeratenenKunden ();

	void setNameDesBeratenenKunden (String nameDesBeratenenKunden);

	boolean isSmsVersandEnabled ();

	void setSmsVersandEnabled (boolean smsVersandEnabled);

	Boolean getEmbedBioMetricDataInMailedDocuments ();

	void setEmbedBioMetricDataInMailedDocuments (Boolean embedBioMetricDataInMailedDocuments);

	boolean isExternEnabled ();

	void setExternEnabled (boolean externEnabled);

	Boolean getExternUploadEnabled ();

	void setExternUploadEnabled (Boolean externUploadEnabled);

	Boolean getExternPhotoUploadEnabled ();

	void setExternPhotoUploadEnabled (Boolean externPhotoUploadEnabled);

	boolean isShowHiddenSignatures ();

	void setShowHiddenSignatures (boolean showHiddenSignatures);

	String getMtanRecipient ();

	void setMtanRecipient (String mtanRecipient);

	/**
	 * Also declared in ISessionConfigImmutable, and unlike mtanRecipient it has no setter here.
	 */
	Boolean getMtanEnabled ();

	String getApplosMailText ();

	void setApplosMailText (String applosMailText);

	String getApplosMailBetreff ();

	void setApplosMailBetreff (String applosMailBetreff);

	/**
	 * Both the getter and the setter of this flag are deprecated, so new callers should not depend
	 * on the pair.
	 */
	@Deprecated
	boolean isApplosAppendLink ();

	/** @see #isApplosAppendLink() */
	@Deprecated
	void setApplosAppendLink (boolean applosAppendLink);

	String getApplosSmsText ();

	void setApplosSmsText (String applosSmsText);

	String getApplosLink ();

	void setApplosLink (String applosLink);

	String getBurgerExit ();

	boolean isDocumentEmailDownload ();

	/**
	 * The parameter name differs from the property name; only its value is stored for
	 * isDocumentEmailDownload.
	 */
	void setDocumentEmailDownload (boolean documentEmailEnabled);

	Boolean getBeraterFocusSigField ();

	/**
	 * getExternAttachVVG has no matching setter; the setter that follows belongs to
	 * getBeraterFocusSigField.
	 */
	Boolean getExternAttachVVG ();

	void setBeraterFocusSigField (Boolean beraterFocusSigField);

	Boolean getCustomerFocusSigField ();

	void setCustomerFocusSigField (Boolean customerFocusSigField);

	String getZipAttachmentEncryptionFilter ();

	void setZipAttachmentEncryptionFilter (String zipAttachmentEncryptionFilter);

	String getAushaendigenBestaetigenModus ();

	void setAushaendigenBestaetigenModus(String aushaendigenBestaetigenModus);

	/**
	 * The timestamp format and the zip password are read-only through this interface.
	 */
	String getSignTimestampFormat ();

	String getZipPassword();

	Boolean getBeraterPairingTemporary ();

	void setBeraterPairingTemporary (Boolean pairingTemporary);

	String getExternHinweisFertig ();

	void setExternHinweisFertig (String externHinweisFertig);

	String getExternHinweisFertigKeineMail ();

	void setExternHinweisFertigKeineMail (String externHinweisFertigKeineMail);

	String getExternHinweisFertigKeinBerater ();

	void setExternHinweisFertigKeinBerater (String externHinweisFertigKeinBerater);

	/**
	 * Primitive boolean, so unlike the boxed extern flags above it can never be null.
	 */
	boolean isExternLoginRequired ();

	void setExternLoginRequired (boolean externLoginRequired);
}
