/*
 * Copies optional settings from incoming JSON request objects onto a session's mutable
 * configuration, its mail data, a watermark config and QES data. Most values are applied only when
 * present: Booleans when non-null, strings when non-blank, so unset request fields leave the
 * existing value in place. configureSignaturePossibilities also settles conflicts between touch
 * signing and other channels, then rejects a setup that leaves no signing route, using
 * isMtanEnabled for part of that check. mapDeprecatedValues merges a request's top-level fields
 * and its nested config objects into fresh objects and puts them back on the request, so the
 * nested configs read after it also carry the top-level values.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.nonpersist.QESDataContainer;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONDeliveryConfig;
import de.is2.sign.service.rest.json.JSONLoadSession;
import de.is2.sign.service.rest.json.JSONQESConfig;
import de.is2.sign.service.rest.json.JSONSignConfig;
import de.is2.sign.service.rest.json.JSONSignatureRoleConfig;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerBeanMapper;

/**
 * Holds static methods only and no state; each method works solely on the objects passed in.
 */
public class InSignConfigurationHelper {

	/**
	 * Applies signing-channel flags and applos texts and recipients from the sign config to the
	 * session, then validates the result. Returns without change if either argument is null, and
	 * throws a plain Exception when every signing route ends up switched off.
	 */
	public static void configureSignaturePossibilities(JSONSignConfig jsonLoadSignConfig, Session session)
			throws Exception {

		if (null == jsonLoadSignConfig || null == session) {
			return;
		}

		// upadSupport is always written. When the request omits it, the mutable value is reset to
		// the immutable default, so an earlier mutable override does not survive a later call
		// without this field.
		if (jsonLoadSignConfig.getUpadSupport() != null) {
			session.getSessionConfigMutable().setUpadSupport(jsonLoadSignConfig.getUpadSupport());
		} else {
			session.getSessionConfigMutable().setUpadSupport(session.getSessionConfigImmutable().isUpadSupport());
		}
		if (jsonLoadSignConfig.getAppSupport() != null) {
			session.getSessionConfigMutable().setAppSupport(jsonLoadSignConfig.getAppSupport());
		}
		if (jsonLoadSignConfig.getApplosPerEmail() != null) {
			session.getSessionConfigMutable().setApplosSupportSendPerMail(jsonLoadSignConfig.getApplosPerEmail());
		}

		// Recipient addresses go into the session's mail data, while the on/off flags go into the
		// mutable session config.
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosPerEmailEmpfaenger())) {
			session.getMaildata().setEmpfaengerApplos(jsonLoadSignConfig.getApplosPerEmailEmpfaenger());
		}
		if (jsonLoadSignConfig.getApplosPerSms() != null) {
			session.getSessionConfigMutable().setApplosSupportSendPerSms(jsonLoadSignConfig.getApplosPerSms());
		}

		// This runs after appSupport, applosPerEmail and applosPerSms were set above, so touch
		// signing wins even when the same request turns those on. Example: {applosPerTouch: true,
		// appSupport: true} first sets appSupport true, then this block sets it back to false and
		// logs a warning. The customer (Kunde) flags set further down are not cleared by touch
		// signing.
		if (jsonLoadSignConfig.getApplosPerTouch() != null) {
			session.getSessionConfigMutable().setApplosPerTouch(jsonLoadSignConfig.getApplosPerTouch());
			if (jsonLoadSignConfig.getApplosPerTouch()) {
				if (session.getSessionConfigMutable().getAppSupport()) {
					session.getSessionConfigMutable().setAppSupport(false);
					Log.jlog.warn(
							"Fehlerhafte Konfiguration: applosPerTouch und appSupport sind beide auf true gesetzt! appSupport wird ignoriert");
				}
				if (session.getSessionConfigMutable().getApplosSupportSendPerMail()) {
					session.getSessionConfigMutable().setApplosSupportSendPerMail(false);
					Log.jlog.warn(
							"Fehlerhafte Konfiguration: applosPerTouch und applosPerEmail sind beide auf true gesetzt! applosPerEmail wird ignoriert");
				}
				if (session.getSessionConfigMutable().getApplosSupportSendPerSms()) {
					session.getSessionConfigMutable().setApplosSupportSendPerSms(false);
					Log.jlog.warn(
							"Fehlerhafte Konfiguration: applosPerTouch und applosPerSms sind beide auf true gesetzt! applosPerSms wird ignoriert");
				}
			}
		}

		// The remaining applos texts and subjects, for the advisor and for the customer (Kunde)
		// variants, follow one rule: a non-blank string replaces the stored value, while blank or
		// null keeps it.
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosPerSmsEmpfaenger())) {
			session.getMaildata().setEmpfaengerSMSApplos(jsonLoadSignConfig.getApplosPerSmsEmpfaenger());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosMailText())) {
			session.getSessionConfigMutable().setApplosMailText(jsonLoadSignConfig.getApplosMailText());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosFotoMailText())) {
			session.getSessionConfigMutable().setApplosFotoMailText(jsonLoadSignConfig.getApplosFotoMailText());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosMailBetreff())) {
			session.getSessionConfigMutable().setApplosMailBetreff(jsonLoadSignConfig.getApplosMailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosFotoMailBetreff())) {
			session.getSessionConfigMutable().setApplosFotoMailBetreff(jsonLoadSignConfig.getApplosFotoMailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosSmsText())) {
			session.getSessionConfigMutable().setApplosSmsText(jsonLoadSignConfig.getApplosSmsText());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosFotoSmsText())) {
			session.getSessionConfigMutable().setApplosFotoSmsText(jsonLoadSignConfig.getApplosFotoSmsText());
		}
		// Customer (Kunde) channel flags are copied only when the request sets them; null keeps
		// the current session value.
		if (jsonLoadSignConfig.getAppKundeSupport() != null) {
			session.getSessionConfigMutable().setAppKundeSupport(jsonLoadSignConfig.getAppKundeSupport());
		}
		if (jsonLoadSignConfig.getApplosKundePerEmail() != null) {
			session.getSessionConfigMutable()
					.setApplosKundeSupportSendPerMail(jsonLoadSignConfig.getApplosKundePerEmail());
		}

		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosKundePerEmailEmpfaenger())) {
			session.getMaildata().setEmpfaengerKundeApplos(jsonLoadSignConfig.getApplosKundePerEmailEmpfaenger());
		}
		if (jsonLoadSignConfig.getApplosKundePerSms() != null) {
			session.getSessionConfigMutable().setApplosKundeSupportSendPerSms(jsonLoadSignConfig.getApplosKundePerSms());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosKundePerSmsEmpfaenger())) {
			session.getMaildata().setEmpfaengerKundeSMSApplos(jsonLoadSignConfig.getApplosKundePerSmsEmpfaenger());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosKundeMailText())) {
			session.getSessionConfigMutable().setApplosKundeMailText(jsonLoadSignConfig.getApplosKundeMailText());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosFotoKundeMailText())) {
			session.getSessionConfigMutable().setApplosFotoKundeMailText(jsonLoadSignConfig.getApplosFotoKundeMailText());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosKundeMailBetreff())) {
			session.getSessionConfigMutable().setApplosKundeMailBetreff(jsonLoadSignConfig.getApplosKundeMailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosFotoKundeMailBetreff())) {
			session.getSessionConfigMutable()
					.setApplosFotoKundeMailBetreff(jsonLoadSignConfig.getApplosFotoKundeMailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosKundeSmsText())) {
			session.getSessionConfigMutable().setApplosKundeSmsText(jsonLoadSignConfig.getApplosKundeSmsText());
		}
		if (StringUtils.isNotBlank(jsonLoadSignConfig.getApplosFotoKundeSmsText())) {
			session.getSessionConfigMutable().setApplosFotoKundeSmsText(jsonLoadSignConfig.getApplosFotoKundeSmsText());
		}
		// Copied only when non-null, like the other Boolean flags.
		if (jsonLoadSignConfig.getBeraterPairingTemporary() != null) {
			session.getSessionConfigMutable()
					.setBeraterPairingTemporary(jsonLoadSignConfig.getBeraterPairingTemporary());
		}

		// Throws only when every route is off: app, applos mail and SMS, uPad, mTAN, the three
		// customer channels, and touch. uPad counts as off only when the mutable value is
		// explicitly FALSE; that already satisfies the preceding OR, so a null value blocks the
		// exception. Touch counts as off unless it is explicitly TRUE. Example: upadSupport false,
		// every other flag false and a blank mTAN recipient with no dynamic recipient makes this
		// throw.
		if (session.getSessionConfigMutable().getAppSupport() == false
				&& session.getSessionConfigMutable().getApplosSupportSendPerMail() == false
				&& session.getSessionConfigMutable().getApplosSupportSendPerSms() == false
				&& (!session.getSessionConfigImmutable().isUpadSupport()
						|| Boolean.FALSE.equals(session.getSessionConfigMutable().getUpadSupport()))
				&& Boolean.FALSE.equals(session.getSessionConfigMutable().getUpadSupport()) && !isMtanEnabled(session)
				&& session.getSessionConfigMutable().getAppKundeSupport() == false
				&& session.getSessionConfigMutable().getApplosKundeSupportSendPerMail() == false
				&& session.getSessionConfigMutable().getApplosKundeSupportSendPerSms() == false
				&& !Boolean.TRUE.equals(session.getSessionConfigMutable().getApplosPerTouch())) {
			throw new Exception(
					"All signature options are turned off! At least one alternative for signing has to be configured.");
		}
	}

	/**
	 * The immutable value sets the default, and the mutable value can only move away from it
	 * explicitly. If immutable is TRUE, mTAN stays on unless mutable is explicitly FALSE, so null
	 * keeps it on. Otherwise, mutable must be explicitly TRUE. mTAN also needs a non-blank
	 * recipient or dynamic recipients enabled. Example: immutable TRUE, mutable null, blank
	 * recipient and dynamic off gives false.
	 */
	public static boolean isMtanEnabled(Session session) {
		boolean isMtanEnabled = Boolean.TRUE.equals(session.getSessionConfigImmutable().getMtanEnabled());
		if (!isMtanEnabled) {
			isMtanEnabled = Boolean.TRUE.equals(session.getSessionConfigMutable().getMtanEnabled());
		} else {
			isMtanEnabled = !Boolean.FALSE.equals(session.getSessionConfigMutable().getMtanEnabled());
		}
		return isMtanEnabled && (StringUtils.isNotBlank(session.getSessionConfigMutable().getMtanRecipient())
				|| session.getSessionConfigImmutable().isMtanRecipientDynamicEnabled());
	}

	/**
	 * Copies recipients, subjects and body texts into the session's mail data, and read-only and
	 * download flags into the mutable config. Returns without change if either argument is null.
	 * Strings are applied only when non-blank, so a request cannot clear a stored value with an
	 * empty string.
	 */
	public static void configureDocumentDeliveryInformation(JSONDeliveryConfig jsonLoadDeliveryConfig, Session session) {

		if (jsonLoadDeliveryConfig == null || session == null) {
			return;
		}

		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmailEmpfaenger())) {
			session.getMaildata().setEmpfaenger(jsonLoadDeliveryConfig.getEmailEmpfaenger());
		}
		// Read-only flags are Booleans and are applied when non-null, so false is applied as well
		// as true.
		if (jsonLoadDeliveryConfig.getEmailEmpfaengerReadOnly() != null) {
			session.getSessionConfigMutable()
					.setDefaultEmpfaengerReadOnly(jsonLoadDeliveryConfig.getEmailEmpfaengerReadOnly());
		}

		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmailEmpfaengerKopie())) {
			session.getMaildata().setEmpfaengerKopie(jsonLoadDeliveryConfig.getEmailEmpfaengerKopie());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmailEmpfaengerBCC())) {
			session.getMaildata().setEmpfaengerBCC(jsonLoadDeliveryConfig.getEmailEmpfaengerBCC());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmpfaengerSMS())) {
			session.getMaildata().setEmpfaengerSMS(jsonLoadDeliveryConfig.getEmpfaengerSMS());
		}

		// The Extern recipients fill separate mail-data fields from the internal ones above and do
		// not overwrite them.
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmpfaengerExtern())) {
			session.getMaildata().setEmpfaengerExtern(jsonLoadDeliveryConfig.getEmpfaengerExtern());
		}
		if (jsonLoadDeliveryConfig.getEmpfaengerReadOnlyExtern() != null) {
			session.getSessionConfigMutable()
					.setDefaultEmpfaengerReadOnlyExtern(jsonLoadDeliveryConfig.getEmpfaengerReadOnlyExtern());
		}

		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmpfaengerCCExtern())) {
			session.getMaildata().setEmpfaengerCCExtern(jsonLoadDeliveryConfig.getEmpfaengerCCExtern());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmpfaengerBCCExtern())) {
			session.getMaildata().setEmpfaengerBCCExtern(jsonLoadDeliveryConfig.getEmpfaengerBCCExtern());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getEmpfaengerSMSExtern())) {
			session.getMaildata().setEmpfaengerSMSExtern(jsonLoadDeliveryConfig.getEmpfaengerSMSExtern());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getReplyTo())) {
			session.getMaildata().setReplyTo(jsonLoadDeliveryConfig.getReplyTo());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getReturnPath())) {
			session.getMaildata().setReturnPath(jsonLoadDeliveryConfig.getReturnPath());
		}

		// Subjects are mapped to differently named fields; for example, alleEmailBetreff sets
		// subject_orignalunterlagen and unterschriebenEmailBetreff sets subject_fertig.
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getExternEmailBetreff())) {
			session.getMaildata().setSubject_extern(jsonLoadDeliveryConfig.getExternEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getAlleEmailBetreff())) {
			session.getMaildata().setSubject_orignalunterlagen(jsonLoadDeliveryConfig.getAlleEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getUnterschriebenEmailBetreff())) {
			session.getMaildata().setSubject_fertig(jsonLoadDeliveryConfig.getUnterschriebenEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getMustbereadEmailBetreff())) {
			session.getMaildata().setSubject_mustberead(jsonLoadDeliveryConfig.getMustbereadEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getTanEmailBetreff())) {
			session.getMaildata().setSubject_tan(jsonLoadDeliveryConfig.getTanEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getAbgeschlossenEmailBetreff())) {
			session.getMaildata().setSubject_abgeschlossen(jsonLoadDeliveryConfig.getAbgeschlossenEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getPasswortEmailBetreff())) {
			session.getMaildata().setSubject_passwort(jsonLoadDeliveryConfig.getPasswortEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getErinnerungEmailBetreff())) {
			session.getMaildata().setSubject_erinnerung(jsonLoadDeliveryConfig.getErinnerungEmailBetreff());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getZurueckholenEmailBetreff())) {
			session.getMaildata().setSubject_zurueckholen(jsonLoadDeliveryConfig.getZurueckholenEmailBetreff());
		}
		if (jsonLoadDeliveryConfig.getDocumentEmailDownload() != null) {
			session.getSessionConfigMutable()
					.setDocumentEmailDownload(jsonLoadDeliveryConfig.getDocumentEmailDownload());
		}
		jsonLoadDeliveryConfig.getAlleEmailInhalt();
		jsonLoadDeliveryConfig.getUnterschriebenEmailInhalt();
		jsonLoadDeliveryConfig.getMustbereadEmailInhalt();
		// Body texts follow the same mapping as the subjects: Inhalt fields set the matching text_
		// field, and tanSMSText sets text_tan_sms.
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getAlleEmailInhalt())) {
			session.getMaildata().setText_orignalunterlagen(jsonLoadDeliveryConfig.getAlleEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getUnterschriebenEmailInhalt())) {
			session.getMaildata().setText_fertig(jsonLoadDeliveryConfig.getUnterschriebenEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getMustbereadEmailInhalt())) {
			session.getMaildata().setText_mustberead(jsonLoadDeliveryConfig.getMustbereadEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getTanEmailInhalt())) {
			session.getMaildata().setText_tan(jsonLoadDeliveryConfig.getTanEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getTanSMSText())) {
			session.getMaildata().setText_tan_sms(jsonLoadDeliveryConfig.getTanSMSText());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getExternEmailInhalt())) {
			session.getMaildata().setText_extern(jsonLoadDeliveryConfig.getExternEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getAbgeschlossenEmailInhalt())) {
			session.getMaildata().setText_abgeschlossen(jsonLoadDeliveryConfig.getAbgeschlossenEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getPasswortEmailInhalt())) {
			session.getMaildata().setText_passwort(jsonLoadDeliveryConfig.getPasswortEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getErinnerungEmailInhalt())) {
			session.getMaildata().setText_erinnerung(jsonLoadDeliveryConfig.getErinnerungEmailInhalt());
		}
		if (StringUtils.isNotBlank(jsonLoadDeliveryConfig.getZurueckholenEmailInhalt())) {
			session.getMaildata().setText_zurueckholen(jsonLoadDeliveryConfig.getZurueckholenEmailInhalt());
		}
	}

	/**
	 * Copies watermark settings from the configure request onto the given watermark config.
	 * Neither argument is checked for null, so both must be set. watermarkContent is copied
	 * whenever it is non-null, even when blank, unlike the other fields, so an empty string does
	 * replace stored content.
	 */
	public static void configureWatermarkConfig(JSONConfigureSession jsonConfigureSession,
			WaterMarkConfig waterMarkConfig) {
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkColor())) {
			waterMarkConfig.setWatermarkColor(jsonConfigureSession.getWatermarkColor());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkBorder())) {
			waterMarkConfig.setWatermarkBorder(jsonConfigureSession.getWatermarkBorder());
		}
		if (jsonConfigureSession.getWatermarkContent() != null) {
			waterMarkConfig.setWatermarkContent(jsonConfigureSession.getWatermarkContent());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkFont())) {
			waterMarkConfig.setWatermarkFont(jsonConfigureSession.getWatermarkFont());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkSize())) {
			waterMarkConfig.setWatermarkSize(jsonConfigureSession.getWatermarkSize());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkOrientation())) {
			waterMarkConfig.setWatermarkOrientation(jsonConfigureSession.getWatermarkOrientation());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkPages())) {
			waterMarkConfig.setWatermarkPages(jsonConfigureSession.getWatermarkPages());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkPosition())) {
			waterMarkConfig.setWatermarkPosition(jsonConfigureSession.getWatermarkPosition());
		}
		if (StringUtils.isNotBlank(jsonConfigureSession.getWatermarkDocuments())) {
			waterMarkConfig.setWatermarkDocuments(jsonConfigureSession.getWatermarkDocuments());
		}
	}

	/**
	 * Loads the stored QES container, lets Dozer copy the JSON fields onto it, and then saves the
	 * container back into qesData. Returns without change if either the JSON or qesData is null;
	 * in every other case, dozerBeanMapper must be non-null.
	 */
	public static void configureQESData(JSONQESConfig jsonQESConfig, QESData qesData, DozerBeanMapper dozerBeanMapper) {

		if (jsonQESConfig == null || qesData == null) {
			return;
		}

		QESDataContainer qesDataContainer = qesData.load();

		dozerBeanMapper.map(jsonQESConfig, qesDataContainer);

		qesData.save(qesDataContainer);
	}

	/**
	 * Sets the role lists for primary and secondary signatures in the mutable config, each only
	 * when the request supplies it. Returns without change if either argument is null.
	 */
	public static void configureSingleUserRoleBasedSignatureRoles(JSONSignatureRoleConfig jsonSignatureRoleConfig,
			Session session) throws Exception {

		if (null == jsonSignatureRoleConfig || null == session) {
			return;
		}

		if (null != jsonSignatureRoleConfig.getRollenZuPrimaerUnterschrift()) {
			session.getSessionConfigMutable()
					.setRollenZuPrimaerUnterschrift(jsonSignatureRoleConfig.getRollenZuPrimaerUnterschrift());
		}

		if (null != jsonSignatureRoleConfig.getRollenZuSekundaerUnterschrift()) {
			session.getSessionConfigMutable()
					.setRollenZuSekundaerUnterschrift(jsonSignatureRoleConfig.getRollenZuSekundaerUnterschrift());
		}
	}

	/**
	 * Rejects a mutable config in which role-based signing and extern mode are both active, by
	 * throwing a plain Exception. The session and its mutable config must be non-null.
	 */
	public static void denyRoleBasedActiveWithExternActive(Session session) throws Exception {
		if (session.getSessionConfigMutable().isSignatureRoleBased()
				&& session.getSessionConfigMutable().isExternEnabled()) {
			throw new Exception(
					"unterschriften.rollenbasiert.aktiv=true und externmodus=true, dies führt zu einem Fehlverhalten innerhalb der Anwendung!");
		}
	}

	/**
	 * Builds three fresh config objects from the top-level fields of the request using Dozer. It
	 * then maps each nested config present on the request over the matching object, so nested
	 * values are applied after the top-level ones. Example: top-level emailEmpfaenger "a" with
	 * deliveryConfig.emailEmpfaenger "b" gives "b"; with no deliveryConfig, the result is "a".
	 */
	public static void mapDeprecatedValues(Object input, DozerBeanMapper dozerBeanMapper) {

		JSONDeliveryConfig deprecatedDeliveryConfig = dozerBeanMapper.map(input, JSONDeliveryConfig.class);
		JSONSignConfig deprecatedSignConfig = dozerBeanMapper.map(input, JSONSignConfig.class);
		JSONSignatureRoleConfig deprecatedSignatureRoleConfig = dozerBeanMapper.map(input,
				JSONSignatureRoleConfig.class);

		// The two request types are handled the same way. Any other input type throws
		// IllegalArgumentException, but only after the three Dozer mappings above have already
		// run.
		if (input instanceof JSONConfigureSession) {
			JSONConfigureSession json = (JSONConfigureSession) input;

			if (json.getDeliveryConfig() != null) {
				dozerBeanMapper.map(json.getDeliveryConfig(), deprecatedDeliveryConfig);
			}
			if (json.getSignConfig() != null) {
				dozerBeanMapper.map(json.getSignConfig(), deprecatedSignConfig);
			}
			if (json.getSignatureRoleConfig() != null) {
				dozerBeanMapper.map(json.getSignatureRoleConfig(), deprecatedSignatureRoleConfig);
			}

			// The nested configs are replaced even when they were absent, so a later read finds an
			// object carrying the top-level values rather than null.
			json.setDeliveryConfig(deprecatedDeliveryConfig);
			json.setSignConfig(deprecatedSignConfig);
			json.setSignatureRoleConfig(deprecatedSignatureRoleConfig);
		} else if (input instanceof JSONLoadSession) {
			JSONLoadSession json = (JSONLoadSession) input;

			if (json.getDeliveryConfig() != null) {
				dozerBeanMapper.map(json.getDeliveryConfig(), deprecatedDeliveryConfig);
			}
			if (json.getSignConfig() != null) {
				dozerBeanMapper.map(json.getSignConfig(), deprecatedSignConfig);
			}
			if (json.getSignatureRoleConfig() != null) {
				dozerBeanMapper.map(json.getSignatureRoleConfig(), deprecatedSignatureRoleConfig);
			}

			json.setDeliveryConfig(deprecatedDeliveryConfig);
			json.setSignConfig(deprecatedSignConfig);
			json.setSignatureRoleConfig(deprecatedSignatureRoleConfig);
		} else
			throw new IllegalArgumentException(input + " cannot be casted!");
	}
}
