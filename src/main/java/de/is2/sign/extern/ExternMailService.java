/*
 * Sends the emails and SMS of an external signing process that run between the session's own user
 * (the sender address from the initial session configuration) and the external recipients stored
 * in the session's MailData. sendMailStart validates the request, merges its overrides into
 * MailData, delivers password and access link, then sends the invitation. sendMailAbort sends a
 * recall mail, and sendMailBearbeitungFertig sends a confirmation to the user and a closing mail
 * to each extern user. All paths share the session's MailData, which several methods change in
 * place. They also fill one template attribute map step by step, so the order of puts and render
 * calls matters. The seven-argument mailFromBeraterToKunde decides between plain attachments,
 * zipped or encrypted attachments and download links.
 */
package de.is2.sign.extern;

import de.is2.sign.download.DownloaderCreator;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.mail.MailAttachment;
import de.is2.sign.mail.MailAttachmentCreator;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignMailConfigImmutable;
import de.is2.sign.service.InSignMailService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Downloader;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.MailData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * One instance serves all callers, so the fields hold only injected collaborators and
 * configuration. All per-call state lives in the Session and in the attribute maps passed between
 * methods.
 */
@Component
@Scope("singleton")
public class ExternMailService {

    /**
     * Read from the property extern.senddocs.onfinish. It is passed as withDocuments to the
     * confirmation mail to the user in sendMailBearbeitungFertig, so it decides whether that mail
     * carries the documents.
     */
    @Value("${extern.senddocs.onfinish}")
    private boolean externSendDocsOnFinish;

    @Autowired
    private ISMSSender smsSender;

    @Autowired
    private MailingEngine mailingEngine;

    /**
     * Besides building attachments, its isZipFile and isEncryptZipFile flags decide whether
     * customer-side mails need a zip password.
     */
    @Autowired
    private MailAttachmentCreator mailAttachmentCreator;

    /**
     * Used here for request validation and for the session accessor that persists a session after
     * a Downloader has been attached.
     */
    @Autowired
    private InSignBaseService inSignBaseService;

    @Autowired
    private MailTemplate mailTemplate;

    /**
     * Used both to look up an existing Downloader per session and recipient and to create a new
     * one in download-link mode.
     */
    @Autowired
    private DownloaderCreator creator;

    /**
     * Global mail settings. isZipattachments is the default for zipping when makeAttachments gets
     * a null zip flag, and isZipPasswordEnabled drives encryption in mails to the user.
     */
    @Autowired
    @Qualifier("inSignMailConfigImmutable")
    private InSignMailConfigImmutable inSignMailConfigImmutable;

    @Autowired
    private InSignMailService mailService;

    /**
     * Validation groups depend on the request. With smsonly only the SMS group is checked.
     * Otherwise the Mail group is always checked, and the SMS group is added when SMS sending is
     * enabled in the session.
     */
    protected JSONBasicResult sendMailStart(Session session, JSONStartExtern inputUser, JSONExternUserResult userResult) throws NoSuchAlgorithmException, MessagingException, IOException, ZipException, SignEngineException, SmsSendingException {
        //if sms only  -> only validate sms
        //otherwise    -> validate sms if sms enabled and validate mail
        List<Class> validationGroups = new ArrayList<>();
        if (inputUser.isSmsonly()) {
            validationGroups.add(JSONSendDocuments.SMS.class);
        } else {
            if (session.getSessionConfigMutable().isSmsVersandEnabled()) {
                validationGroups.add(JSONSendDocuments.SMS.class);
            }
            validationGroups.add(JSONSendDocuments.Mail.class);
        }
        // A result with a non-zero error is returned unchanged, and in that case nothing is sent
        // and MailData is not modified.
        JSONBasicResult output = (JSONBasicResult) getInSignBaseService().validate(inputUser, JSONBasicResult.class,
                validationGroups.toArray(new Class[]{}));
        if (output.getError() != 0) {
            return output;
        }
        // Changes the session's MailData object in place, so the recipient, CC and SMS overrides
        // from the request are what the mail methods below read back from the session.
        MailData mailData = updateMailData(session.getMaildata(), inputUser);
        SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
        Map<String, Object> mailTextAttributes = new HashMap<>();
        // Password and access link are always placed in the attributes, so the invitation template
        // can use them even when no separate password message goes out.
        mailTextAttributes.put(TemplateVar.$Password.name(), userResult.getPassword());
        mailTextAttributes.put(TemplateVar.$ExternAccessLink.name(), userResult.getExternAccessLink());
        mailTemplate.addMailProperties(mailTextAttributes, session, null);
        // Taken only when the oral-TAN flag is non-null and true. Then no password SMS or mail is
        // sent at all. Otherwise a password message is sent only if the session requires an extern
        // login.
        if (sessionConfigMutable.getMuendlicheTANUebermittlung() != null
                && (sessionConfigMutable.getMuendlicheTANUebermittlung() == null || sessionConfigMutable
                .getMuendlicheTANUebermittlung())) {
            Log.jlog.debug("Muendlich eingestellt, es wird keine zweite Mail an den Kunden verschickt.");
        } else if (sessionConfigMutable.isExternLoginRequired()) {
            // SMS wins over the separate password mail whenever isSendSMS accepts the configured
            // SMS recipient.
            if (isSendSMS(sessionConfigMutable, mailData)) {
                sendSMS(mailData, mailTextAttributes);
            } else {
                sendMailPassword(session, inputUser, mailTextAttributes);
            }
        }
        // VVG-Unterlagen werden direkt angehaengt, falls konfiguriert
        if (BooleanUtils.isTrue(session.getSessionConfigMutable().getExternAttachVVG())) {
            // With VVG attachment configured, the invitation goes out with documents attached
            // unzipped (attachvvgplain true). Otherwise the plain invitation is sent without
            // documents.
            mailFromBeraterToKunde(session, inputUser, MailTemplate.MailTemplates.TEMPLATE_EXTERN_AUSHAENDIGEN_VVG, mailTextAttributes, true,
                    true, null);
        } else {
            mailFromBeraterToKunde(session, inputUser, MailTemplate.MailTemplates.TEMPLATE_EXTERN, mailTextAttributes, false, null);
        }
        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        return ret;
    }

    /**
     * Returns false for a null flag, so only an explicit Boolean TRUE counts as oral TAN delivery.
     */
    protected boolean isSendTanMuendlich(Session session) {
        return session.getSessionConfigMutable().getMuendlicheTANUebermittlung() != null
                && session.getSessionConfigMutable().getMuendlicheTANUebermittlung();
    }

    /**
     * Sent without documents, to the addresses currently in MailData, using the attributes that
     * already hold password and access link.
     */
    protected void sendMailPassword(Session session, JSONStartExtern inputUser, Map<String, Object> mailTextAttributes)
            throws NoSuchAlgorithmException, MessagingException, IOException, ZipException, SignEngineException {
        mailFromBeraterToKunde(session, inputUser, MailTemplate.MailTemplates.TEMPLATE_EXTERN_PASS, mailTextAttributes, false, null);
    }

    /**
     * Sends to exactly the one number given, unlike sendSMS, which splits a list of numbers.
     */
    public void sendExternPasswortSMS(String mobile, Map<String, Object> mailTextAttributes) throws SmsSendingException {
        String smstext = mailTemplate.renderSMS(MailTemplate.SMSTemplates.TEMPLATE_SMS_PASS, mailTextAttributes);
        smsSender.sendSMS(smstext, mobile);
    }

    /**
     * SMS is used only when SMS sending is enabled and the extern SMS recipient is non-blank and
     * not the opt-out word "nein", compared case-insensitively. For example, "NEIN" or "   " both
     * lead to the mail path instead.
     */
    private boolean isSendSMS(SessionConfigMutable sessionConfigMutable, MailData mailData) {
        String recipientSMS = mailData.getEmpfaengerSMSExtern();
        return sessionConfigMutable.isSmsVersandEnabled() && recipientSMS != null && !recipientSMS.trim().isEmpty() && !"nein".equalsIgnoreCase(recipientSMS);
    }

    private void sendSMS(MailData mailData, Map<String, Object> mailTextAttributes) throws SmsSendingException {
        String recipientSMS = mailData.getEmpfaengerSMSExtern();
        // A list such as "0151 1;0170 2,0160 3" yields three entries. Each one gets the same
        // rendered password text, and each entry is passed to the sender as it stands.
        String[] recipients = recipientSMS.split("[,;]");
        for (String recipient : recipients) {
            String text = mailTemplate.renderSMS(MailTemplate.SMSTemplates.TEMPLATE_SMS_PASS, mailTextAttributes);
            smsSender.sendSMS(text, recipient);
        }
    }

    /**
     * No request and an empty attribute map, so salutation and recipients come only from the
     * session's MailData, and no documents are attached.
     */
    protected void sendMailAbort(Session session) throws NoSuchAlgorithmException, MessagingException, IOException, ZipException, SignEngineException {
        mailFromBeraterToKunde(session, null, MailTemplate.MailTemplates.TEMPLATE_ZURUECKHOLEN, new HashMap<String, Object>(), false, null);
    }

    /**
     * Sends the confirmation to the user first, then one password step and one closing mail per
     * extern user. The mail attribute map built here is shared by all of these sends.
     */
    public void sendMailBearbeitungFertig(Session session, boolean withDocuments, HttpServletRequest request) throws SmsSendingException, NoSuchAlgorithmException, MessagingException, IOException, ZipException, SignEngineException {
        Map<String, Object> mailTextAttributes = new HashMap<>();
        mailTemplate.addMailProperties(mailTextAttributes, session, request);
        SessionConfigMutable configMutable = session.getSessionConfigMutable();
        MailData mailData = session.getMaildata();
        // A password is needed when attachments are zipped and encrypted, or when documents are
        // delivered as download links. A filter hit on the extern recipient then switches it off
        // again.
        boolean needsPassword = (mailAttachmentCreator.isZipFile() && mailAttachmentCreator.isEncryptZipFile()) || configMutable.isDocumentEmailDownload();
        if (session.getSessionConfigMutable().getZipAttachmentEncryptionFilter() != null
                && MailingEngine.isFilterHit(session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), mailData.getEmpfaengerExtern())) {
            needsPassword = false;
        }
        // without a customer name, the recipient addresses of the extern users are used instead
        String kunde = (String) mailTextAttributes.get(TemplateVar.$KundeName.name());
        // Without a customer name, the recipients of the extern users are joined instead. For
        // example, a@x and b@y give "a@x, b@y, ", and the trailing two characters are cut off to
        // give "a@x, b@y". With no recipients the result is the empty string.
        if (kunde == null || kunde.trim().length() == 0) {
            StringBuffer buffer = new StringBuffer();
            for (ExternUser ex : session.getExternUserList()) {
                if (ex.getRecipient() != null) {
                    buffer.append(ex.getRecipient());
                    buffer.append(", ");
                }
            }
            String adresses = buffer.length() >= 2 ? buffer.substring(0, buffer.length() - 2) : "";
            // With exactly one extern user the address stands in as $KundeName. With several,
            // $KundeName stays empty and the joined list goes into $KundenEmails.
            if (session.getExternUserList().size() == 1) {
                mailTextAttributes.put(TemplateVar.$KundeName.name(), adresses);
                // keine anrede an kunde -> es wird $KundeName.name() verwendet
            } else {
                mailTextAttributes.put(TemplateVar.$KundenEmails.name(), adresses);
            }
        }
        // The zip password comes from the session configuration and is placed in the attributes
        // only when a password is needed.
        if (needsPassword) {
            mailTextAttributes.put(TemplateVar.$Password.name(), configMutable.getZipPassword());
        }

        Boolean sendMailBestaetigungBerater = session.getSessionConfigMutable().getSendMAILbestaetigungberater();
        // Only an explicit false suppresses the confirmation to the user. A null setting still
        // sends it.
        if (sendMailBestaetigungBerater != null && sendMailBestaetigungBerater == false) {
            Log.jlog.debug("Es wird keine Mail an den Berater verschickt.");
        } else {
            mailFromKundeToBerater(session, MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_BERATER, mailTextAttributes, externSendDocsOnFinish,  request);
        }

        // Each pass overwrites the extern recipient in the session's MailData, so the mails below
        // go to that user's address. After the loop MailData keeps the last user's recipient. Keys
        // put into the shared attribute map, such as $IncludeNothing or $DownloadAsLink, stay set
        // for later users.
        Iterator<ExternUser> it = session.getExternUserList().iterator();
        while (it.hasNext()) {
            ExternUser user = it.next();
            session.getMaildata().setEmpfaengerExtern(user.getRecipient());
            // A stored Downloader for this session and recipient supplies the salutation. Without
            // one, the salutation from the previous state of MailData is kept.
            Downloader mail = getCreator().getExternMail(session.getId(), user.getRecipient());
            if (mail != null) {
                session.getMaildata().setSalutation(mail.getSalutation());
            }
            // A separate password step happens only when documents are sent and a password is
            // needed. It goes by SMS when possible, otherwise as a PASS template mail, which in
            // download mode also creates the Downloader.
            if (withDocuments && needsPassword) {
                if (isSendSMS(configMutable, mailData)) {
                    sendSMS(mailData, mailTextAttributes);
                } else {
                    //If we have an email download download links (not the handing out facility) we send the password in a separate email
                    if (configMutable.isDocumentEmailDownload()) {
                        mailTextAttributes.put(TemplateVar.$DownloadAsLink.name(), true);
                    }
                    mailFromBeraterToKunde(session, null, MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE_PASS, mailTextAttributes, false, request);
                }
            } else {
                // Tells the closing template to include nothing document-related when no password
                // step was taken.
                mailTextAttributes.put(TemplateVar.$IncludeNothing.name(), true);
            }
			// Email an Kunde schicken.
            mailFromBeraterToKunde(session, null, MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE, mailTextAttributes, withDocuments, request);
        }
    }

    /**
     * Only non-blank request values override MailData. Null, empty or whitespace-only fields keep
     * the stored values. The same object is returned after being changed.
     */
    protected MailData updateMailData(MailData mailData, JSONStartExtern input) {
        /*
         * Optional changes
         */
        if (StringUtils.isNotBlank(input.getRecipient())) {
            mailData.setEmpfaengerExtern(input.getRecipient());
        }
        if (StringUtils.isNotBlank(input.getRecipientcc())) {
            mailData.setEmpfaengerCCExtern(input.getRecipientcc());
        }
        if (StringUtils.isNotBlank(input.getRecipientsms())) {
            mailData.setEmpfaengerSMSExtern(input.getRecipientsms());
        }
        if (StringUtils.isNotBlank(input.getSubject())) {
            mailData.setSubject_extern(input.getSubject());
        }

        if (StringUtils.isNotBlank(input.getText())) {
            mailData.setText_extern(input.getText());
        }
        if (StringUtils.isNotBlank(input.getSalutation())) {
            mailData.setSalutation(input.getSalutation());
        }
        if (StringUtils.isNotBlank(input.getNote())) {
            mailData.setNote(input.getNote());
        }
        return mailData;
    }

    /**
     * Shortcut for the common case without plain VVG attachments.
     */
    protected void mailFromBeraterToKunde(Session session, JSONStartExtern inputUser, MailTemplate.MailTemplates templateID, Map<String, Object> mailTextAttributes,
            boolean withDocuments, HttpServletRequest request) throws MessagingException, IOException, NoSuchAlgorithmException, ZipException, SignEngineException {
        mailFromBeraterToKunde(session, inputUser, templateID, mailTextAttributes, withDocuments, false, request);
    }

    /**
     * Prepares the same attributes as the mail path for TEMPLATE_EXTERN and returns only the
     * rendered body, without sending anything or creating attachments. A null inputUser keeps
     * MailData's salutation.
     */
    protected String buildExternBodyFromBeraterToKunde(Session session, JSONStartExtern inputUser, JSONExternUserResult userResult) {
        Map<String, Object> mailTextAttributes = new HashMap<>();
        mailTextAttributes.put(TemplateVar.$Password.name(), userResult.getPassword());
        mailTextAttributes.put(TemplateVar.$ExternAccessLink.name(), userResult.getExternAccessLink());
        MailData mailData = session.getMaildata();
        String salutation = mailData.getSalutation();
        String subject = "";
        if (inputUser != null) {
            salutation = inputUser.getSalutation();
            subject = inputUser.getSubject();
            mailTextAttributes.put(TemplateVar.$TextSubject.name(), subject);
            mailTextAttributes.put(TemplateVar.$TextNote.name(), inputUser.getNote());
        }
        mailTextAttributes.put(TemplateVar.$TextSalutation.name(), salutation);
        // Without a request an empty recipient string is passed for the zip attachment settings.
        mailTemplate.setZipAttachments(session, inputUser != null ? inputUser.getRecipient() : "", mailTextAttributes);
        mailTemplate.addMailProperties(mailTextAttributes, session, null);
        subject = mailTemplate.renderSubject(MailTemplate.MailTemplates.TEMPLATE_EXTERN, mailTextAttributes, mailData, subject);
        String text = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_EXTERN, mailTextAttributes, mailData);
        return text;
    }

    /**
     * @param inputUser: not null => userMails given explicitly here -> otherwise use values from mailData
     */
    protected void mailFromBeraterToKunde(Session session, JSONStartExtern inputUser, MailTemplate.MailTemplates templateID, Map<String, Object> mailTextAttributes,
            boolean withDocuments, boolean attachvvgplain, HttpServletRequest request) throws MessagingException, IOException, NoSuchAlgorithmException, ZipException, SignEngineException {
        // Recipients always come from MailData, while the sender is the session user's email. A
        // non-null inputUser only supplies salutation, subject, note and SMS number, and its
        // salutation replaces MailData's even when blank.
        MailData mailData = session.getMaildata();
        String sender = session.getInitalSessionConfiguration().getUserEmail();
        String empfaenger = mailData.getEmpfaengerExtern();
        String empfaengerCC = mailData.getEmpfaengerCCExtern();
        String empfaengerBCC = mailData.getEmpfaengerBCCExtern();
        String replyTo = mailData.getReplyTo();
        String returnPath = mailData.getReturnPath();
        // A fresh, empty Aushaendigung is handed to attachment creation in every branch that
        // builds attachments.
        Aushaendigung aushaendigung = new Aushaendigung();// dummy
        String salutation = mailData.getSalutation();
        String recipientsms = "";
        String subject = "";
        if (inputUser != null) {
            salutation = inputUser.getSalutation();
            subject = inputUser.getSubject();
            mailTextAttributes.put(TemplateVar.$TextSubject.name(), subject);
            mailTextAttributes.put(TemplateVar.$TextNote.name(), inputUser.getNote());
            recipientsms = inputUser.getRecipientsms();
        }
        mailTextAttributes.put(TemplateVar.$TextSalutation.name(), salutation);
        mailTemplate.setZipAttachments(session, inputUser != null ? inputUser.getRecipient() : "", mailTextAttributes);
        mailTemplate.addMailProperties(mailTextAttributes, session, request);
        // The subject is rendered before the document flags are set, with the request subject
        // (empty without request) passed in.
        subject = mailTemplate.renderSubject(templateID, mailTextAttributes, mailData, subject);
        // With documents there are three routes. attachvvgplain sends unzipped attachments with
        // must-be-read set. Download mode sends the rendered text without attachments, using the
        // sendmail overload that takes no reply-to or return path. Otherwise attachments are
        // zipped per global config and encrypted only if zip and encryption are on and the
        // recipient does not hit the encryption filter.
        if (withDocuments) {
            mailTextAttributes.put(TemplateVar.$DownloadAsLink.name(), session.getSessionConfigMutable().isDocumentEmailDownload());
            String text = mailTemplate.renderBody(templateID, mailTextAttributes, mailData);
            //send non-zipped attachment along or download
            if (attachvvgplain) {
                ArrayList<MailAttachment> attachments = makeAttachments(sender, empfaenger, empfaengerCC, empfaengerBCC, subject, text, session, true, false, false,
                        aushaendigung);
                mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, empfaengerCC, empfaengerBCC, subject, text, attachments);
            } else if (session.getSessionConfigMutable().isDocumentEmailDownload()) {
                mailingEngine.sendmail(sender, empfaenger, empfaengerCC, empfaengerBCC, subject, text);
            } else {
                // send attachment along with mail
                boolean usePassword = mailAttachmentCreator.isZipFile() && mailAttachmentCreator.isEncryptZipFile();
                if (session.getSessionConfigMutable().getZipAttachmentEncryptionFilter() != null
                        && MailingEngine.isFilterHit(session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), empfaenger)) {
                    usePassword = false;
                }
                ArrayList<MailAttachment> attachments = makeAttachments(sender, empfaenger, empfaengerCC, empfaengerBCC, subject, text, session, false, null, usePassword,
                        aushaendigung);
                mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, empfaengerCC, empfaengerBCC, subject, text, attachments);
            }
        } else {
            // email without attachment - in case download by email is selected, the email contains just the link, but no passwort. The latter comes as a separate email or SMS later.
            if (templateID == MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE) {
                mailTextAttributes.put(TemplateVar.$DownloadAsLink.name(), false);
            }
            String text = mailTemplate.renderBody(templateID, mailTextAttributes, mailData);
            mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, empfaengerCC, empfaengerBCC, subject, text);
            // In download mode the PASS template is the point where the Downloader is created. The
            // password has not yet been sent otherwise.
            if (session.getSessionConfigMutable().isDocumentEmailDownload() && templateID == MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE_PASS) {
                //we did not yet send the password
                String textSms = mailTemplate.renderSMS(MailTemplate.SMSTemplates.TEMPLATE_SMS_PASS, mailTextAttributes);
                String textNoPw = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE, mailTextAttributes, mailData);
                Boolean sendPwMail = mailTemplate.isSendPasswordMail(session, inputUser);
                // The value stored as password is the rendered PASS mail body when
                // isSendPasswordMail is true, otherwise the rendered SMS text.
                String password = sendPwMail ? text : textSms;

                // create downloader even if mail is not sent
                Downloader downloader = creator.createDownloader(session.getId(), empfaenger, recipientsms, password, sender, subject, textNoPw, sendPwMail);
                // The Downloader is set on the session and then saved through the session
                // accessor, so it persists even when no password mail is sent.
                session.setDownloader(downloader);
                getInSignBaseService().getSessionAccessor().saveSession(session.getId());
            }
        }
    }


    /*
     * sendet eine Mail an den Berater
     */
    public void mailFromKundeToBerater(Session session, MailTemplate.MailTemplates templateID, Map<String, Object> mailTextAttributes, boolean withDocuments,
            HttpServletRequest request) throws MessagingException, IOException, NoSuchAlgorithmException, ZipException, SignEngineException {
        // Reverses direction: the extern recipient becomes the sender and the session user's email
        // the recipient, with empty CC and BCC.
        MailData mailData = session.getMaildata();
        String sender = mailData.getEmpfaengerExtern();
        String empfaenger = session.getInitalSessionConfiguration().getUserEmail();
        String empfaengerCC = "";
        String empfaengerBCC = "";

        String replyTo = mailData.getReplyTo();
        String returnPath = mailData.getReturnPath();
        Aushaendigung aushaendigung = new Aushaendigung();// dummy

        mailTemplate.addMailProperties(mailTextAttributes, session, request);

        String subject = mailTemplate.renderSubject(templateID, mailTextAttributes, mailData, null);
        // Nothing is sent when the session user has no email address.
        if (StringUtils.isNotBlank(empfaenger)) {
            if (withDocuments) {
                mailTextAttributes.put(TemplateVar.$WithDocuments.name(), true);
                // Encryption here follows the global zip-password setting, not the
                // mailAttachmentCreator flags used for customer mails. The recipient filter can
                // still switch it off.
                boolean usePassword = inSignMailConfigImmutable.isZipPasswordEnabled();
                if (session.getSessionConfigMutable().getZipAttachmentEncryptionFilter() != null
                        && MailingEngine.isFilterHit(session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), empfaenger)) {
                    usePassword = false;
                }
                if (session.getSessionConfigMutable().isDocumentEmailDownload()) {
                    // no docs in mail, just download link
                    String text = mailTemplate.renderBody(templateID, mailTextAttributes, mailData);
                    mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, "", "", subject, text);
                } else {
                    //pass docs
                    String text = mailTemplate.renderBody(templateID, mailTextAttributes, mailData);
                    ArrayList<MailAttachment> attachments = makeAttachments(sender, empfaenger, "", "", subject, text, session, false, null, usePassword, aushaendigung);
                    mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, "", "", subject, text, attachments);
                }
                // A second mail with the PASS template follows when zipped attachments are
                // encrypted or documents are offered as download links. For example, with download
                // mode on it is sent even if usePassword is false.
                if ((inSignMailConfigImmutable.isZipattachments() && usePassword) || session.getSessionConfigMutable().isDocumentEmailDownload()) {


                    String subject_tan = mailTemplate.renderSubject(MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_BERATER_PASS, mailTextAttributes, mailData, null);
                    String text_tan = mailTemplate.renderBody(MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_BERATER_PASS, mailTextAttributes, mailData);
                    mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, "", "", subject_tan, text_tan);
                }
            } else {
                mailTextAttributes.put(TemplateVar.$WithDocuments.name(), false);
                String text = mailTemplate.renderBody(templateID, mailTextAttributes, mailData);
                mailingEngine.sendmail(sender, replyTo, returnPath, empfaenger, "", "", subject, text);
            }
		}
    }

    /**
     *
     * @return Arraylist mail attachments for a mail
     */
    protected ArrayList<MailAttachment> makeAttachments(String sender, String empfaenger, String empfaengerCC, String empfaengerBCC, String subject, String text,
            Session session, Boolean mustberead, Boolean zip, boolean encrypt, Aushaendigung aushaendigung) throws NoSuchAlgorithmException, ZipException, IOException, SignEngineException {

        // Wraps the mail data in a send-documents request: no file or paper delivery, no finish
        // flag, not SMS-only. Must-be-read is taken from the caller.
        JSONSendDocuments input = new JSONSendDocuments();
        input.setRecipient(empfaenger);
        input.setRecipientcc(empfaengerCC);
        input.setRecipientbcc(empfaengerBCC);
        input.setSender(sender);

        input.setSubject(subject);
        input.setDatei(false);
        input.setPapier(false);
        input.setSendFertig(null);
        input.setSendMustberead(mustberead);
        input.setSmsonly(false);
        // A null zip flag falls back to the global isZipattachments setting. Callers here pass
        // null for normal mails and false for plain VVG attachments.
        return mailAttachmentCreator.createAttachments(input, session, aushaendigung, zip != null ? zip : inSignMailConfigImmutable.isZipattachments(), encrypt);
    }

    public InSignBaseService getInSignBaseService() {
        return inSignBaseService;
    }

    public void setMailTemplate(MailTemplate mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    public MailTemplate getMailTemplate() {
        return mailTemplate;
    }

    public DownloaderCreator getCreator() {
        return creator;
    }

    /**
     * Replaces the injected qualified mail configuration, which changes zip defaults and password
     * decisions for all later calls on this singleton.
     */
    public void setInSignMailConfigImmutable(InSignMailConfigImmutable inSignMailConfigImmutable) {
        this.inSignMailConfigImmutable = inSignMailConfigImmutable;
    }

    public InSignMailConfigImmutable getInSignMailConfigImmutable() {
        return inSignMailConfigImmutable;
    }
}
