/*
 * Exposes an endpoint under /applos/send that delivers a link for app-based signing of a session
 * to a recipient by SMS or e-mail. sendApplosLink validates the request, then sendMailOrSMS
 * obtains a pairing code from the PairingStore, reusing an existing one or creating a new one. It
 * builds the message through getMailOrSMSTexts and MailTemplate and hands it to the SMS sender or
 * the MailingEngine. Failures while sending become an error code and message on the
 * JSONRequestPairingCodeResult; other exceptions go to the shared handler in InSignBaseService.
 */
package de.is2.sign.service;

import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.PairingCode;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONRequestPairingCodeResult;
import de.is2.sign.service.rest.json.JSONSendApplos;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Service für KOntrolle des Versands des APplos Links
 *
 */
@Controller
@RequestMapping("/applos")
public class InSignApplosService {

    /**
     * Regular expression used for splitting: a character class matching one comma or semicolon, so
     * "a,b;c" yields three recipients.
     */
    public static final String MAIL_SEPARATOR = "[,;]";

    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("mailingEngine")
    private MailingEngine mailingEngine;

    @Autowired
    @Qualifier("smsSender")
    private ISMSSender smsSender;

    @Autowired
    @Qualifier("inSignProcessService")
    private InSignProcessService processservice;

    @Autowired
    private PairingStore pairingStore;

    @Autowired
    private MailTemplate mailTemplate;
    /**
     * When set to a non-empty value, this replaces the request-derived root URL in every link and
     * template attribute built by getMailOrSMSTexts.
     */
    @Value("${extern.config.link}")
    private String externConfigLink;

    /**
     * Mail/SMS versenden
     *
     * @param input
     *            Konfigurierte APplos Session, den Empfänger, die Nachricht
     * @return Status
     */
    @DocumentedType("Link für Applose Unterschrift per Sms oder E-Mail versenden")
    @ResponseBody
    @RequestMapping(value = "/send", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
            MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = {
            MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured(value = {"CONTENT_OWNER"})
    public JSONRequestPairingCodeResult sendApplosLink(@RequestParam("sessionid") Session session,
            @RequestBody JSONSendApplos input, HttpServletRequest request)
            throws Exception {
        // The SMS validation group is added only when the session allows SMS sending, while the
        // mail group is always checked; which fields each group requires is decided by
        // JSONSendDocuments.
        List<Class> validationGroups = new ArrayList<Class>();
        if (session.getSessionConfigMutable().isSmsVersandEnabled()) {
            validationGroups.add(JSONSendDocuments.SMS.class);
        }
        validationGroups.add(JSONSendDocuments.Mail.class);
        // validate returns the result object already filled with an error code; any non-zero code
        // ends the request here with that result.
        JSONRequestPairingCodeResult ret = (JSONRequestPairingCodeResult) getBaseservice().validate(input,
                JSONRequestPairingCodeResult.class, validationGroups.toArray(new Class[0]));
        if (ret.getError() != 0) {
            return ret;
        }

        // Blank values and the word nein in any case both count as no recipient, see
        // hasEmailRecipient and hasSmsRecipient.
        if (!(hasEmailRecipient(input) || hasSmsRecipient(input))) {
            ret.setError(1);
            ret.setMessage("Fehler beim Versenden einer E-Mail oder Sms: Kein Empfänger eingegeben.");
            return ret;
        }

        PairingCode pairingCode=null;
        try {
            pairingCode =  sendMailOrSMS(input, session, request);
        } catch ( SmsSendingException e ) {
            Log.jlog.warn("Fehler beim Versenden einer Sms: ", e);
            ret.setError(1);
            ret.setMessage("" + e.getLocalizedMessage());
            return ret;
        } catch ( Exception e ) {
            Log.jlog.warn("Fehler beim Versenden: ", e);
            ret.setError(1);
            ret.setMessage("Fehler beim Versenden: " + e.getLocalizedMessage());
            return ret;
        }

        // When no pairing code object came back, the code from the request is used for both the
        // lifetime lookup and the response, and both sent flags are reported as false.
        long lifetimeForCode = getPairingStore().getApplosPairingValidityForCode(pairingCode!=null?pairingCode.getCode():input.getPairingCode());
        ret.setCode(pairingCode!=null?pairingCode.getCode():input.getPairingCode());
        ret.setLifetime(lifetimeForCode);
        ret.setSendApplosMail(pairingCode!=null?pairingCode.isSendApplosMail():false);
        ret.setSendApplosSms(pairingCode!=null?pairingCode.isSendApplosSms():false);
        getBaseservice().validate(ret);

        return ret;
    }

    /**
     * Versenden einer Mail oder SMS an den Empfänger mit den notwendigen
     * Informationen für eine Applos Unterschrift
     *
     * @param input
     *            Konfigurierte APplos Session, den Empfänger, die Nachricht
     * @param session
     *            Sessions-Info
     */
    protected  PairingCode sendMailOrSMS(JSONSendApplos input, Session session, HttpServletRequest request) throws Exception {
        // A blank sender falls back to the e-mail address of the session's user; if that user is
        // not found, the blank value stays.
        String sender = input.getSender();
        if (sender == null || sender.trim().length() == 0) {
            User user = getUserAccessor().getUser(session.getUser());
            if (user != null) {
                sender = user.getEmail();
            }
        }
        // The recipient counts as a customer when the session is extern or the client type is
        // smartphonekunde; getClienttype() is read only for non-extern sessions, where it must not
        // be null.
        boolean isKunde = session.isExtern() || input.getClienttype().equalsIgnoreCase("smartphonekunde");
        // Selects the photo variant of every template chosen in getMailOrSMSTexts.
        boolean forFoto = "foto".equals(input.getFunction());

        // When an authenticated extern user is present, its token's user id replaces both the
        // customer label and the session user.
        String userid = isKunde ? "Kunde" : session.getUser();
        if (baseservice.getSecurityInfo().getExternUSER() != null) {
            AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
            userid = externUSER.getExternTokenData().getUserid();
        }

        PairingCode pairingCode = null;

        // An explicit code from the request is looked up and its validity extended; otherwise an
        // existing app pairing code for this session, customer flag and user is reused. A new
        // unique code is created and stored only when neither lookup returns one.
        if (input.getPairingCode() != null) {
             pairingCode = getPairingStore().findAndExtendValidity(session, input.getPairingCode());
        } else {
            pairingCode = getPairingStore().findAndExtendsApplosPairingCode(session, isKunde, userid);
        }
        if (pairingCode == null) {
             pairingCode = getPairingStore().createAndStoreUniquePairingCode(userid, session,isKunde,false);
        }
        // The root URL is derived from the request and may still be replaced by externConfigLink
        // during rendering.
        String rootURL = baseservice.trySettingBaseUrl(request);
        // SMS takes precedence: when both an SMS and a mail recipient are given, only the SMS is
        // sent and no e-mail goes out.
        if (hasSmsRecipient(input)) {
            // Mail/SMS Templinge ermitteln
            Map<String, String> smsText = getMailOrSMSTexts(false, true, session, pairingCode, rootURL, request, forFoto);
            String text = smsText.get("text");

            sendSms(session, input, text);
            // The flag is set only after every SMS went out; sendSms throws on the first failure,
            // so the flag stays false in that case.
            pairingCode.setSendApplosSms(true);

        } else if (hasEmailRecipient(input)) {
            Map<String, String> mailTexts = getMailOrSMSTexts(true, false, session, pairingCode, rootURL, request, forFoto);
            String text = mailTexts.get("text");
            String subject = mailTexts.get("subject");

            mailingEngine.sendmail(sender, input.getRecipient(), input.getRecipientcc(), input.getRecipientbcc(), subject, text);
            pairingCode.setSendApplosMail(true);
        }
        return pairingCode;
    }

    /**
     * Renders subject and text for one channel and returns them under the keys subject and text.
     * Callers set exactly one of mailTexts and smsTexts; if both were true, the SMS text would
     * overwrite the mail body while the mail subject stayed. For SMS the subject remains an empty
     * string.
     */
    protected Map<String, String> getMailOrSMSTexts(boolean mailTexts, boolean smsTexts, Session session, PairingCode pairingCode, String rootUrl, HttpServletRequest request, boolean forFoto) {
        Map<String, String> ret = new HashMap<>();
        String subject = "";
        String messageText = "";
        if (externConfigLink != null && false == externConfigLink.equalsIgnoreCase("")) {
            rootUrl = externConfigLink;
        }
        // All twelve configurable texts are read up front, although at most one subject and one
        // body are used per call.
        String applosMailText = session.getSessionConfigMutable().getApplosMailText();
        String applosFotoMailText = session.getSessionConfigMutable().getApplosFotoMailText();
        String applosMailBetreff = session.getSessionConfigMutable().getApplosMailBetreff();
        String applosFotoMailBetreff = session.getSessionConfigMutable().getApplosFotoMailBetreff();
        String applosSmsText = session.getSessionConfigMutable().getApplosSmsText();
        String applosFotoSmsText = session.getSessionConfigMutable().getApplosFotoSmsText();
        String applosKundeMailText = session.getSessionConfigMutable().getApplosKundeMailText();
        String applosFotoKundeMailText = session.getSessionConfigMutable().getApplosFotoKundeMailText();
        String applosKundeMailBetreff = session.getSessionConfigMutable().getApplosKundeMailBetreff();
        String applosFotoKundeMailBetreff = session.getSessionConfigMutable().getApplosFotoKundeMailBetreff();
        String applosKundeSmsText = session.getSessionConfigMutable().getApplosKundeSmsText();
        String applosFotoKundeSmsText = session.getSessionConfigMutable().getApplosFotoKundeSmsText();

        Map<String, Object> mailTextAttributes = new HashMap<>();

        // Example: root URL R and code C give R/signapp?code=C, which is also offered separately
        // as root URL and pairing code attributes.
        String link = rootUrl + "/signapp?code=" + pairingCode.getCode();
        // Salutation and note are marked hidden when a custom adviser mail text is set but lacks
        // their placeholder; only applosMailText is checked, even when a customer or photo
        // template is rendered later.
        if (StringUtils.isNotBlank(applosMailText) && !applosMailText.contains(TemplateVar.$TextSalutation.name())) {
            mailTextAttributes.put(TemplateVar.$TextSalutation.name(), "$hidden");
        }
        if (StringUtils.isNotBlank(applosMailText) && !applosMailText.contains(TemplateVar.$TextNote.name())) {
            mailTextAttributes.put(TemplateVar.$TextNote.name(), "$hidden");
        }
        mailTextAttributes.put(TemplateVar.$SignAppLink.name(), link);
        mailTextAttributes.put(TemplateVar.$RootUrl.name(), rootUrl);
        mailTextAttributes.put(TemplateVar.$PairingCode.name(), pairingCode.getCode());

        // Session- and request-based attributes are added to the same map before any rendering, so
        // every template below sees them.
        mailTemplate.addMailProperties(mailTextAttributes, session, request);

        if (mailTexts) {
            // Customer codes use the customer templates and texts, other codes the adviser
            // (BERATER) templates; forFoto then picks the photo variant, giving four combinations.
            if (pairingCode.isKundenCode()) {
                if (!forFoto) {
                    subject = mailTemplate.renderSubject(MailTemplate.MailTemplates.TEMPLATE_APPLOS, applosKundeMailBetreff, mailTextAttributes);
                    messageText = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_APPLOS, applosKundeMailText, mailTextAttributes);
                } else {
                    subject = mailTemplate.renderSubject(MailTemplate.MailTemplates.TEMPLATE_APPLOS_FOTO, applosFotoKundeMailBetreff, mailTextAttributes);
                    messageText = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_APPLOS_FOTO, applosFotoKundeMailText, mailTextAttributes);
                }
            } else {
                if (!forFoto) {
                    subject = mailTemplate.renderSubject(MailTemplate.MailTemplates.TEMPLATE_APPLOS_BERATER, applosMailBetreff, mailTextAttributes);
                    messageText = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_APPLOS_BERATER, applosMailText, mailTextAttributes);
                } else {
                    subject = mailTemplate.renderSubject(MailTemplate.MailTemplates.TEMPLATE_APPLOS_FOTO_BERATER, applosFotoMailBetreff, mailTextAttributes);
                    messageText = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_APPLOS_FOTO_BERATER, applosFotoMailText, mailTextAttributes);
                }
            }
        }
        if (smsTexts) {
            if (!forFoto) {
                // SMS text priority: the customer text if the code is a customer code and that
                // text is set, else the general configured text, else the built-in link template.
                // Example: a customer code with a blank customer text but a set general text
                // renders the general text.
                if (pairingCode.isKundenCode() && StringUtils.isNotBlank(applosKundeSmsText)) {
                    messageText = mailTemplate.renderSMS(applosKundeSmsText, mailTextAttributes);
                } else if (StringUtils.isNotBlank(applosSmsText)) {
                    messageText = mailTemplate.renderSMS(applosSmsText, mailTextAttributes);
                } else {
                    messageText = mailTemplate.renderSMS(MailTemplate.SMSTemplates.TEMPLATE_SMS_LINK, mailTextAttributes);
                }
            } else {
                // Same priority for the photo texts, ending in the built-in photo link template.
                if (pairingCode.isKundenCode() && StringUtils.isNotBlank(applosFotoKundeSmsText)) {
                    messageText = mailTemplate.renderSMS(applosFotoKundeSmsText, mailTextAttributes);
                } else if (StringUtils.isNotBlank(applosFotoSmsText)) {
                    messageText = mailTemplate.renderSMS(applosFotoSmsText, mailTextAttributes);
                } else {
                    messageText = mailTemplate.renderSMS(MailTemplate.SMSTemplates.TEMPLATE_SMS_FOTO_LINK, mailTextAttributes);
                }
            }
        }
        ret.put("subject", subject);
        ret.put("text", messageText);

        return ret;
    }

    /**
     * Versenden einer SMS
     *
     * @throws SmsSendingException
     */
    protected void sendSms(Session session, JSONSendApplos input, String text_sms)
            throws SmsSendingException {
        String strSmsRecipient = input.getRecipientsms();
        List<String> smsRecipients = parseRecipients(strSmsRecipient);

        // Recipients are sent in list order; the first SmsSendingException leaves the loop, so
        // later recipients receive nothing.
        for (String recipient : smsRecipients) {
            getSmsSender().sendSMS(text_sms, recipient);
        }
    }

    protected boolean hasEmailRecipient(JSONSendApplos input) {
        String strRecipient = input.getRecipient();
        // The comparison ignores case, so NEIN and Nein also mean that no recipient was given.
        return StringUtils.isNotBlank(strRecipient) && false == strRecipient.equalsIgnoreCase("nein");
    }

    protected boolean hasSmsRecipient(JSONSendApplos input) {
        String strSmsRecipient = input.getRecipientsms();
        return StringUtils.isNotBlank(strSmsRecipient) && false == strSmsRecipient.equalsIgnoreCase("nein");
    }

    protected List<String> parseRecipients(String recipients) {
        List<String> recipientList = new ArrayList<String>();
        if (StringUtils.isNotBlank(recipients)) {
            // Parts are not trimmed and empty parts between separators stay in the list: "a; b,,c"
            // yields a, " b", an empty entry and c; split drops only trailing empty parts.
            String[] recipientsSplit = recipients.split(MAIL_SEPARATOR);
            recipientList.addAll(Arrays.asList(recipientsSplit));
        }
        return recipientList;
    }

    /**
     * Any exception escaping a handler method of this controller is passed to InSignBaseService,
     * which writes the response.
     */
    @ExceptionHandler(value = Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
            throws Exception {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setMailingEngine(MailingEngine mailingEngine) {
        this.mailingEngine = mailingEngine;
    }

    public MailingEngine getMailingEngine() {
        return mailingEngine;
    }

    public ISMSSender getSmsSender() {
        return smsSender;
    }

    public void setSmsSender(ISMSSender smsSender) {
        this.smsSender = smsSender;
    }

    public void setProcessservice(InSignProcessService processservice) {
        this.processservice = processservice;
    }

    public InSignProcessService getProcessservice() {
        return processservice;
    }

    public void setPairingStore(PairingStore pairingStore) {
        this.pairingStore = pairingStore;
    }

    public PairingStore getPairingStore() {
        return pairingStore;
    }

    public void setMailTemplate(MailTemplate mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    public MailTemplate getMailTemplate() {
        return mailTemplate;
    }

    /**
     * The value comes from the extern.config.link property; there is no setter.
     */
    public String getExternConfigLink() {
        return externConfigLink;
    }

}
