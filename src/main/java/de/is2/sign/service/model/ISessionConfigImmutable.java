package de.is2.sign.service.model;

import java.util.Locale;

/** Represents the "immutable" part of a {@link SessionConfig} object. You may directly serialize objects of this type to formjs. */
public interface ISessionConfigImmutable {

	/** formatted "Vorname Nachname &lt;mail@example.com&gt;. May contain multiple addresses (e-mail only), separated by ','. */
	String getDefaultEmpfaenger ();

	/**
	 * Boxed Boolean, so null is possible and means "not configured", distinct from false.
	 */
	Boolean getDefaultEmpfaengerReadOnly ();

	String getDefaultEmpfaengerCC ();

	String getDefaultEmpfaengerBCC ();

	String getDefaultEmpfaengerExtern ();

	boolean isAllowFormEditingForPhotos ();

	boolean isAllowFormEditingForManualUpload ();

	Boolean getDefaultEmpfaengerReadOnlyExtern ();

	String getDefaultEmpfaengerCCExtern ();

	String getDefaultEmpfaengerBCCExtern ();

	ISessionDAO getSessiondao ();

	/** Returns the timeout for the db session / running session. */
	Integer getExpirationTimeoutInMinutes ();

	/** Returns the timeout for client hearbeat / browser session. */
	Integer getHeartbeatTimeoutInMinutes ();

	/** Returns the url for the expired-page. */
	String getExpirationURL ();

	boolean isHeartbeatActive ();

	/**
	 * Format patterns depend on the caller's locale, so the same config can yield different
	 * strings per request.
	 */
	String getVorgangsListeDateFormat (Locale locale);

	String getVorgangsListeTimeFormat (Locale locale);

	boolean isDevMode ();

	boolean isEmbeddedMode ();

	/**
	 * @return Timeout in hours
	 * @see #isDevMode()
	 */
	int getPairingCodeLifetime ();

	/**
	 * If set, the first not-yet signed signature field is validated when the document is being opened for signing at {@link SigningView}.
	 */
	boolean isOnNextOpenToSign ();

	/**
	 * If set, actively trigger opening the next signature field after signing has finished.
	 * The next signature field is determined by using {@link SoftpadViewModel#getNextUnsignedSignatureField()}.
	 */
	boolean isAfterSignOpenNextSignatureField ();

	/** True to skip the summary before signing. */
	boolean isSkipSummary ();

	/** No geolocation should be transmitted/processed. */
	boolean isNoGPS ();

	/**
	 * Boxed, so callers must handle null before unboxing.
	 */
	Boolean getMtanEnabled ();

	boolean isMtanRecipientDynamicEnabled ();

	boolean isShowGuiProgress ();

	boolean isShowGuiProgressOptional ();

	boolean isUpadSupport ();

	String getUpadCommunicationURL ();

	String getIssuetracker ();

	String getSignTimestampColor ();

	String getSignTimestampFont ();

	/**
	 * Boxed size; null must be handled before use as a number.
	 */
	Integer getSignTimestampFontSize ();

	String getSignTimestampFontStyle ();

	String getSignTimestampPosition ();

	boolean isHideHelpFillOut ();

	boolean isUnpairOnLock ();

	boolean isExternCompleteOnFinish ();

	String getTouchDevices ();

	String getLanguageDefault ();

	String getSmsNumberRegionDefault ();

	boolean isAddAushaendigenModusToPdf ();

	boolean isAddSessionIDToCallback ();
}
