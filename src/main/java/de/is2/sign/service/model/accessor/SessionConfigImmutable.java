/*
 * Holds the signing service's settings as one Spring singleton: every field is filled from a
 * placeholder property through @Value when the bean is created. The getters, reached through
 * ISessionConfigImmutable, return those values without changing them. Only two kinds of member do
 * more than return a field. The date and time formats for the Vorgangsliste are resolved per
 * locale from the injected MessageSource on every call. The session DAO is injected by bean name
 * and can be replaced through its setter. The class also implements PropertyReloadingWatcher,
 * whose callback is propertiesRealoded.
 */
package de.is2.sign.service.model.accessor;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.ISessionDAO;

import java.util.Locale;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings("WeakerAccess")
@Component
@Scope("singleton")
public class SessionConfigImmutable implements ISessionConfigImmutable, PropertyReloadingWatcher {

    /**
     * None of the placeholders below names a fallback after a colon, so each value has to come
     * from the property sources. Spring converts the text to the field's type, here true or false
     * for a primitive boolean.
     */
    @Value("${devMode}")
    private boolean devMode;

    @Value("${extern.exit.enabled}")
    private boolean externExitEnabled;

    @Value("${embeddedMode}")
    private boolean embeddedMode;

    @Value("${photoupload.allowFormEditing}")
    private boolean allowFormEditingForPhotos;

    @Value("${pdf.allowFormEditingForManualUpload}")
    private boolean allowFormEditingForManualUpload;

    @Value("${gui.fertigbutton.skipModalDialog}")
    private boolean skipModalDialogFertig;

    @Value("${gui.fertigbutton.skipModalDialog}")
    private boolean skipModalDialogFertigExtern;

    @Value("${extern.complete.alwaysAllowFinish}")
    private boolean alwaysAllowFinishExtern;

    @Value("${extern.complete.onfinish}")
    private boolean externCompleteOnFinish;

    @Value("${extern.complete.emailAlwaysChecked}")
    private boolean externCompleteEmailAlwaysChecked;

    @Value("${gui.noGPS}")
    private boolean noGPS;

    /**
     * Upload Size Limit in Bytes
     */
    @Value("${upload.sizelimit.bytes}")
    private int uploadSizeLimit;

    @Value("${gui.onnextopentosign}")
    private boolean onNextOpenToSign;

    @Value("${gui.afterSignOpenNextSignatureField}")
    private boolean afterSignOpenNextSignatureField;

    @Value("${gui.leavepagewarning}")
    private boolean leavePageWarning;

    @Value("${workflow.skipsummary}")
    private boolean skipSummary;

    @Value("${gui.progress.enabled}")
    private boolean showGuiProgress;

    @Value("${gui.progress.optional}")
    private boolean showGuiProgressOptional;

    @Value("${gui.hint.allsigned}")
    private boolean showHintSave;

    @Value("${gui.hint.allsigned.skipSaveDialog}")
    private boolean skipShowHintSaveAndFinish;

    /**
     * Declared as a boxed Boolean, unlike most switches here, so getMtanEnabled returns the object
     * and callers unbox or compare it themselves.
     */
    @Value("${mtan.enabled}")
    private Boolean mtanEnabled;

    @Value("${mtan.recipient.dynamic.enabled}")
    private boolean mtanRecipientDynamicEnabled;

    @Value("${gui.disableMonitorChoice}")
    private boolean disableMonitorChoice;

    /**
     * Default recipients for outgoing mail, held as configured strings: To, CC and BCC, plus a
     * flag saying whether the To address is read-only. The fields ending in Extern repeat the same
     * four settings for the extern flow, so the two flows are configured independently.
     */
    @Value("${mail.recipient.defaultemail}")
    private String defaultEmpfaenger;

    @Value("${mail.recipient.defaultmail.readonly}")
    private Boolean defaultEmpfaengerReadOnly;

    @Value("${mail.recipientcc.defaultemail}")
    private String defaultEmpfaengerCC;

    @Value("${mail.recipientbcc.defaultemail}")
    private String defaultEmpfaengerBCC;

    @Value("${mail.recipient.extern.defaultemail}")
    private String defaultEmpfaengerExtern;

    @Value("${mail.recipient.extern.defaultmail.readonly}")
    private Boolean defaultEmpfaengerReadOnlyExtern;

    @Value("${mail.recipientcc.extern.defaultemail}")
    private String defaultEmpfaengerCCExtern;

    @Value("${mail.recipientbcc.extern.defaultemail}")
    private String defaultEmpfaengerBCCExtern;

    /**
     * Lifetime of a pairing code, returned through the interface method getPairingCodeLifetime; no
     * unit conversion happens in this class.
     */
    @Value("${pairingcode.lifetime}")
    private int pairingCodeLifetime;

    /**
     * Expiry and heartbeat intervals are stored in minutes as Integer objects and any conversion
     * is left to callers; for example 30 minutes becomes 30 * 60 * 1000 = 1800000 milliseconds.
     */
    @Value("${session.expiration_minutes}")
    private Integer expirationTimeoutInMinutes;

    @Value("${session.expiration_url}")
    private String expirationURL;

    @Value("${session.addSessionIDToCallback}")
    private boolean addSessionIDToCallback;

    @Value("${session.heartbeat_active}")
    private boolean heartbeatActive;

    @Value("${session.heartbeat_minutes}")
    private Integer heartbeatTimeoutInMinutes;

    @Value("${upad.support}")
    private boolean upadSupport;

    @Value("${upad.communication.URL}")
    private String upadCommunicationURL;

    @Value("${issuetracker}")
    private String issuetracker;

    /**
     * Appearance of the date stamp placed with a signature in the PDF. Colour, font, style and
     * position stay raw strings; only the font size is converted to a number here.
     */
    @Value("${pdf.signature.date.color}")
    private String signTimestampColor;

    @Value("${pdf.signature.date.font}")
    private String signTimestampFont;

    @Value("${pdf.signature.date.fontSize}")
    private Integer signTimestampFontSize;

    @Value("${pdf.signature.date.fontStyle}")
    private String signTimestampFontStyle;

    @Value("${pdf.signature.date.position}")
    private String signTimestampPosition;

    @Value("${gui.help.hideFillOut}")
    private boolean hideHelpFillOut;

    @Value("${unterschriften.applos.unpairOnLock}")
    private boolean unpairOnLock;

    @Value("${sign.support.devices}")
    private String touchDevices;

    @Value("${language.default}")
    private String languageDefault;

    @Value("${sms.number.regiondefault}")
    private String smsNumberRegionDefault;

	@Value("${aushaendigen.modus.addToPdf}")
	private boolean addAushaendigenModusToPdf;

    @Autowired
    @Qualifier("sessionDAO")
    @Transient
    private ISessionDAO sessiondao;

    /**
     * Source of localized texts, used only by the two Vorgangsliste format getters.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Looks up the key vorgangsliste.dateformat for the given locale with no arguments and no
     * default message. Spring's MessageSource therefore throws NoSuchMessageException when neither
     * the locale nor its fallbacks define the key.
     */
    public String getVorgangsListeDateFormat(Locale locale) {
        return messageSource.getMessage("vorgangsliste.dateformat", null, locale);
    }

    /**
     * Same lookup for the key vorgangsliste.timeformat. Date and time patterns are resolved
     * separately, so each key must exist for the locale.
     */
    public String getVorgangsListeTimeFormat(Locale locale) {
        return messageSource.getMessage("vorgangsliste.timeformat", null, locale);
    }

    public void propertiesRealoded() {
    }

    public boolean isDevMode() {
        return devMode;
    }

    public boolean isExternExitEnabled() {
        return externExitEnabled;
    }

    public boolean isEmbeddedMode() {
        return embeddedMode;
    }

    public boolean isAllowFormEditingForPhotos() {
        return allowFormEditingForPhotos;
    }

    public boolean isAllowFormEditingForManualUpload() {
        return allowFormEditingForManualUpload;
    }

    public boolean isSkipModalDialogFertig() {
        return skipModalDialogFertig;
    }

    public boolean isSkipModalDialogFertigExtern() {
        return skipModalDialogFertigExtern;
    }

    public boolean isAlwaysAllowFinishExtern() {
        return alwaysAllowFinishExtern;
    }

    public boolean isExternCompleteOnFinish() {
        return externCompleteOnFinish;
    }

    public boolean isExternCompleteEmailAlwaysChecked() {
        return externCompleteEmailAlwaysChecked;
    }

    public boolean isNoGPS() {
        return noGPS;
    }

    /**
     * The limit is in bytes and held as a primitive int, so the largest value it can hold is
     * 2147483647, just under 2 GiB; 10 MiB is configured as 10485760.
     */
    public int getUploadSizeLimit() {
        return uploadSizeLimit;
    }

    public boolean isOnNextOpenToSign() {
        return onNextOpenToSign;
    }

    public boolean isAfterSignOpenNextSignatureField() {
        return afterSignOpenNextSignatureField;
    }

    public boolean isLeavePageWarning() {
        return leavePageWarning;
    }

    public boolean isSkipSummary() {
        return skipSummary;
    }

    public boolean isShowGuiProgress() {
        return showGuiProgress;
    }

    public boolean isShowGuiProgressOptional() {
        return showGuiProgressOptional;
    }

    public boolean isShowHintSave() {
        return showHintSave;
    }

    public boolean isSkipShowHintSaveAndFinish() {
        return skipShowHintSaveAndFinish;
    }

    /**
     * Returns the boxed value as stored, so callers decide how to treat it before unboxing.
     */
    public Boolean getMtanEnabled() {
        return mtanEnabled;
    }

    public boolean isMtanRecipientDynamicEnabled() {
        return mtanRecipientDynamicEnabled;
    }

    public boolean isDisableMonitorChoice() {
        return disableMonitorChoice;
    }

    public String getDefaultEmpfaenger() {
        return defaultEmpfaenger;
    }

    /**
     * Boxed like the mTAN switch: tells whether the default To address is read-only, returned as
     * the stored Boolean object.
     */
    public Boolean getDefaultEmpfaengerReadOnly() {
        return defaultEmpfaengerReadOnly;
    }

    public String getDefaultEmpfaengerCC() {
        return defaultEmpfaengerCC;
    }

    public String getDefaultEmpfaengerBCC() {
        return defaultEmpfaengerBCC;
    }

    public String getDefaultEmpfaengerExtern() {
        return defaultEmpfaengerExtern;
    }

    public Boolean getDefaultEmpfaengerReadOnlyExtern() {
        return defaultEmpfaengerReadOnlyExtern;
    }

    public String getDefaultEmpfaengerCCExtern() {
        return defaultEmpfaengerCCExtern;
    }

    public String getDefaultEmpfaengerBCCExtern() {
        return defaultEmpfaengerBCCExtern;
    }

    @Override
    public int getPairingCodeLifetime() {
        return pairingCodeLifetime;
    }

    public Integer getExpirationTimeoutInMinutes() {
        return expirationTimeoutInMinutes;
    }

    public String getExpirationURL() {
        return expirationURL;
    }

    public boolean isAddSessionIDToCallback() {
        return addSessionIDToCallback;
    }

    public boolean isHeartbeatActive() {
        return heartbeatActive;
    }

    public Integer getHeartbeatTimeoutInMinutes() {
        return heartbeatTimeoutInMinutes;
    }

    public boolean isUpadSupport() {
        return upadSupport;
    }

    public String getUpadCommunicationURL() {
        return upadCommunicationURL;
    }

    public String getIssuetracker() {
        return issuetracker;
    }

    public String getSignTimestampColor() {
        return signTimestampColor;
    }

    public String getSignTimestampFont() {
        return signTimestampFont;
    }

    public Integer getSignTimestampFontSize() {
        return signTimestampFontSize;
    }

    public String getSignTimestampFontStyle() {
        return signTimestampFontStyle;
    }

    public String getSignTimestampPosition() {
        return signTimestampPosition;
    }

    public boolean isHideHelpFillOut() {
        return hideHelpFillOut;
    }

    public boolean isUnpairOnLock() {
        return unpairOnLock;
    }

    public String getTouchDevices() {
        return touchDevices;
    }

    public String getLanguageDefault() {
        return languageDefault;
    }

    public String getSmsNumberRegionDefault() {
        return smsNumberRegionDefault;
    }

	public boolean isAddAushaendigenModusToPdf() {
		return addAushaendigenModusToPdf;
	}

	/**
	 * Replaces the injected DAO; getSessiondao then returns this instance until the next call.
	 */
	public void setSessiondao(ISessionDAO sessiondao) {
        this.sessiondao = sessiondao;
    }

    /**
     * Returns the DAO injected under the name sessionDAO, or the one last passed to setSessiondao.
     */
    @Override
    public ISessionDAO getSessiondao() {
        return sessiondao;
    }
}
