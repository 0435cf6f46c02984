/*
 * Spring MVC controller under /mail that previews, sends and records the delivery of a session's
 * document package by e-mail or SMS, and serves the matching download. getMailData works out
 * recipients, salutation, subject and body from the session's MailData and the MailTemplate
 * templates without sending anything. sendAllDocuments validates the request and fills one
 * mailTextAttributes map step by step: template properties, then confirmation link or token, then
 * download-link parameters. It renders that map into mail or SMS text, creates a Downloader, sends
 * the message and the password, and only then stores an Aushaendigung and saves the session.
 * sendBackgroundMail mails the documents as a zip or PDF envelope attachment, and
 * downloadDocumentsProtected streams the zip that the mailed download link points to, confirming
 * the bestaetigentoken that sendAllDocuments appended to that link.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import de.is2.properties.resolver.LocationResolver;
import de.is2.sign.download.DownloaderCreator;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.mail.MailAttachment;
import de.is2.sign.mail.MailAttachmentContainer;
import de.is2.sign.mail.MailAttachmentCreator;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailTemplate.MailTemplates;
import de.is2.sign.mail.MailTemplate.SMSTemplates;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.security.LogoutService;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Downloader;
import de.is2.sign.service.model.MailData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONMailDataResult;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping("/mail")
public class InSignMailService
{

  /**
   * Regex used by parseRecipients, so a comma or a semicolon separates recipients: "a@x;b@y,c@z"
   * gives three entries. Surrounding spaces are not removed, so "a@x; b@y" gives " b@y" with a
   * leading blank.
   */
  public static final String MAIL_SEPARATOR = "[,;]";

  /**
   * Compared case-sensitively with input.getQesMailType(); a match selects the QES start template,
   * sends the mail without attachments and skips sendPassword.
   */
  public static final String QESSTART = "qesstart";

  @Autowired
  @Qualifier("inSignDocumentService")
  private InSignDocumentService documentService;
  
  @Autowired
  @Qualifier("userAccessor")
  protected UserAccessor userAccessor;
  
  @Autowired
  @Qualifier("inSignBaseService")
  protected InSignBaseService baseservice;
  
  @Autowired
  @Qualifier("inSignMailConfigImmutable")
  private InSignMailConfigImmutable inSignMailConfigImmutable;
  
  @Autowired
  private InSignAushaendigenService inSignAushaendigenService;

  @Autowired
  @Qualifier("mailingEngine")
  private MailingEngine mailingEngine;

  @Autowired
  private DownloaderCreator creator;

  @Autowired
  @Qualifier("smsSender")
  private ISMSSender smsSender;

  @Autowired
  private MailAttachmentCreator mailAttachmentCreator;

  @Autowired
  private MailTemplate mailTemplate;

  @Autowired
  @Qualifier("logoutService")
  private LogoutService logoutService;

  @Autowired
  @Qualifier("appIDGenerator")
  private AppIDGenerator appIDGenerator;

  @Value("${extern.config.link}")
  private String externConfigLink;
  
  @Autowired
  private InSignLinkShorteningService linkShorteningService;
  
  @Autowired
  @Qualifier("locationResolver")
  private LocationResolver locResolver;

  /**
   * Preview endpoint: fills a JSONMailDataResult with recipients, subject, body, salutation and
   * note, and also writes subject, salutation and note back into the session's MailData. The
   * primitive boolean flags default to false when absent; the body is optional and is null when
   * none is sent.
   */
  @RequestMapping(value = "/get/data", method =
  { RequestMethod.GET, RequestMethod.POST }, consumes =
  { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces =
  { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
  @ResponseBody
  @Secured("CONTENT_OWNER")
  public JSONMailDataResult getMailData(@RequestParam(value = "sessionid") SessionLoadable sessionLoadable,
                                        @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
                                        @RequestParam(value = "extern", required = false) boolean extern,
                                        @RequestParam(value = "fertig", required = false) boolean fertig,
                                        @RequestParam(value = "mustberead", required = false) boolean mustberead,
                                        @RequestParam(value = "includeText", required = false) boolean includeText,
                                        @RequestParam(value = "multiExtern", required = false) boolean multiExtern,
                                        Locale locale,
                                        @RequestBody(required = false) JSONSendDocuments input,
                                        HttpServletRequest request)
  {
    JSONMailDataResult response = new JSONMailDataResult();
    // Locks on the SessionLoadable instance itself, so concurrent previews through the same
    // instance run one after another while the stored MailData is read and updated.
    synchronized (sessionLoadable)
    {
      String kundenName = null;
      String vorgangName = null;
      if (input != null)
      {
        kundenName = input.getCustomerName();
        vorgangName = input.getVorgangName();
      }
      Session session = sessionLoadable.getSession();
      MailData mailData = session.getMaildata();

      Map<String, Object> mailTextAttributes = new HashMap<String, Object>();
      // Salutation precedence: a salutation in the request body wins, then the stored MailData
      // salutation (only when no body was sent), then the template salutation built from the name
      // chosen here.
      String salutation;
      if(multiExtern)
      {
        // multiExtern passes an empty name, so the template salutation is not tied to one
        // customer.
        salutation = mailTemplate.getSalutation(mailTextAttributes, "");
      }
      else if(kundenName == null || StringUtils.isBlank(kundenName))
      {
        salutation = mailTemplate.getSalutation(mailTextAttributes, session.getDisplaycustomer());
      }
      else
      {
        salutation = mailTemplate.getSalutation(mailTextAttributes, kundenName);
      }

      // The stored salutation is only taken when the request has no body at all; a body without a
      // salutation keeps the template salutation computed above.
      if(mailData.getSalutation() != null && !mailData.getSalutation().isEmpty() && input == null)
      {
        salutation = mailData.getSalutation();
      }

      String subject = null;
      String note = null;
      String text = null;

      // Only a body carrying a salutation updates the stored salutation and note and puts the
      // user's subject, salutation and note into the template attributes; subject stays null
      // otherwise, which later leaves the stored per-template subjects untouched.
      if(input != null && input.getSalutation() != null)
      {
        salutation = input.getSalutation();
        note = input.getNote();
        subject = input.getSubject();
        // persist note & salutation
        mailData.setSalutation(salutation);
        mailData.setNote(note);
        mailTextAttributes.put(TemplateVar.$TextSubject.name(), subject);
        mailTextAttributes.put(TemplateVar.$TextSalutation.name(), salutation);
        mailTextAttributes.put(TemplateVar.$TextNote.name(), note);
        mailTemplate.setZipAttachments(session, input != null ? input.getRecipient() : "", mailTextAttributes);
      }
      // Adds the session and request based template properties to the same map the user values
      // were put into.
      mailTemplate.addMailProperties(mailTextAttributes, session, request);

      // Put after addMailProperties, so a non-blank Vorgang name from the body replaces any
      // $SessionName value that call set.
      if((vorgangName != null) && (!StringUtils.isBlank(vorgangName)))
      {
        mailTextAttributes.put(TemplateVar.$SessionName.name(), vorgangName);
      }
      String empfaenger;
      String empfaengerKopie;
      String empfaengerBCC;
      String empfaengerSMS;

      // External preview reads the *Extern recipient fields instead of the internal ones.
      if(extern)
      {
        empfaenger = mailData.getEmpfaengerExtern();
        empfaengerKopie = mailData.getEmpfaengerCCExtern();
        empfaengerBCC = mailData.getEmpfaengerBCCExtern();
        empfaengerSMS = mailData.getEmpfaengerSMSExtern();

        // Empty placeholder so the extern template renders without a real access link in the
        // preview.
        mailTextAttributes.put(TemplateVar.$ExternAccessLink.name(), "");

        // render MAil
        subject = mailTemplate.renderSubject(MailTemplates.TEMPLATE_EXTERN, mailTextAttributes, mailData, subject);
        // Body is only rendered when includeText is set, otherwise "" is returned. The VVG variant
        // is used when ExternAttachVVG is true; BooleanUtils.isTrue treats null as false.
        text = includeText ? (BooleanUtils.isTrue(session.getSessionConfigMutable().getExternAttachVVG()) ? mailTemplate
                                                                                                                         .renderBody(MailTemplates.TEMPLATE_EXTERN_AUSHAENDIGEN_VVG,
                                                                                                                                     mailTextAttributes,
                                                                                                                                     mailData)
                                                                         : mailTemplate
                                                                                       .renderBody(MailTemplates.TEMPLATE_EXTERN,
                                                                                                   mailTextAttributes,
                                                                                                   mailData))
                                    : "";
      }
      else
      // intern
      {
        empfaenger = mailData.getEmpfaenger();
        empfaengerKopie = mailData.getEmpfaengerKopie();
        empfaengerBCC = mailData.getEmpfaengerBCC();
        empfaengerSMS = mailData.getEmpfaengerSMS();
        // aushändigen
        if (session.isAushaendigungBestaetigungspflichtRelevant())
        {
          String modus = session.getSessionConfigMutable().getAushaendigenBestaetigenModus();
          // Mode comparison ignores case, so "link" and "Link" both select link mode; any other
          // value, including null, means download mode.
          boolean linkmode = StringUtils.equalsIgnoreCase(modus, "LINK");
          mailTextAttributes.put(TemplateVar.$BestaetigungRequired.name(), true);

          // Download mode needs documentEmailDownload; without it the preview switches to link
          // mode and logs a warning.
          if (!session.getSessionConfigMutable().isDocumentEmailDownload() && !linkmode)
          {
            // warning! Aushaendigen bestätigen über DOWNLOAD ist nicht verfügbar
            // weil der DocumentEmailDownload dafür eine Enwendungsvoraussetzung ist.
            // Daher setzen wir auf LINK um!
            linkmode = true;
            Log.jlog.warn("AushaendigenBestaetigenModus=DOWNLOAD zusammen mit DocumentEmailDownload=false ist nicht zulässig. Fallback auf Modus LINK.");
          }

          if (linkmode)
          {
            mailTextAttributes.put(TemplateVar.$Bestaetigungslink.name(), "#");
          }

          // für die View für aushändigen Option
          mailTextAttributes.put(TemplateVar.$BestaetigungAsLink.name(), linkmode);
        }

        // fertig takes precedence over mustberead; with neither flag the originalunterlagen
        // template is used.
        if(fertig)
        {
          if(subject != null)
          {
            // Stores the user's subject for the fertig template before rendering, so renderSubject
            // sees it through mailData as well as through the subject argument.
            mailData.setSubject_fertig(subject);
          }
          if(input != null)
          {
            // Whenever a body was sent, the stored fertig text is reset to "" before the body is
            // rendered from mailData.
            mailData.setText_fertig("");
          }
          // render Mail
          subject = mailTemplate.renderSubject(MailTemplates.TEMPLATE_ABSCHLIESSEN, mailTextAttributes, mailData,
                  subject);
          text = includeText ? mailTemplate.renderBody(MailTemplates.TEMPLATE_ABSCHLIESSEN, mailTextAttributes, mailData)
                  : "";
          // With a body present the note is replaced by input.getNote() even when the body had no
          // salutation, so the stored note can become null here.
          mailData.setNote(input != null ? input.getNote() : mailData.getNote()); // assuming that note has been set
                                                                                  // first!
        }
        else if(mustberead)
        {
          if(subject != null)
          {
            mailData.setSubject_mustberead(subject);
          }
          if(input != null)
          {
            mailData.setText_mustberead("");
          }
          // render Mail
          subject = mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG, mailTextAttributes, mailData,
                  subject);
          text = includeText ? mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG, mailTextAttributes,
                                                       mailData) : "";
          mailData.setNote(input != null ? input.getNote() : mailData.getNote()); // assuming that note has been set
                                                                                  // first!
        }
        else
        {
          if(subject != null)
          {
            mailData.setSubject_orignalunterlagen(subject);
          }
          if(input != null)
          {
            mailData.setText_orignalunterlagen("");
          }
          // render Mail
          subject = mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN, mailTextAttributes, mailData,
                  subject);
          text = includeText ? mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN, mailTextAttributes, mailData)
                             : "";
          mailData.setNote(input != null ? input.getNote() : mailData.getNote()); // assuming that note has been set
                                                                                  // first!
        }

      }

      // Read back from mailData so the response shows the note as it is stored after the branches
      // above, not the local value.
      note = mailData.getNote();
      setMailData(response, session, empfaenger, empfaengerKopie, empfaengerBCC, empfaengerSMS, subject, text,
                  salutation, note);

    }
    return response;

  }

  /**
   * Copies the values into the given result, always reports error 0 and "OK", and returns the same
   * instance it was given.
   */
  private JSONMailDataResult setMailData(JSONMailDataResult mailData,
                                         Session session,
                                         String recipient,
                                         String recipientCC,
                                         String recipientBCC,
                                         String recipientSMS,
                                         String subject,
                                         String text,
                                         String salutation,
                                         String note)
  {
    mailData.setRecipient(recipient);
    mailData.setRecipientcc(recipientCC);
    mailData.setRecipientbcc(recipientBCC);
    mailData.setRecipientsms(recipientSMS);
    mailData.setSubject(subject);
    mailData.setText(text);
    mailData.setSalutation(salutation);
    mailData.setNote(note);
    mailData.setError(0);
    mailData.setMessage("OK");

    return mailData;
  }

  /**
   * Endpoint wrapper: runs the send under the base service semaphore for this session id, using
   * the injected mail configuration.
   */
  @DocumentedType(value = "Dokumentenpaket per Email versenden")
  @ResponseBody
  @RequestMapping(value = "/send", method =
  { RequestMethod.POST, RequestMethod.GET },
  consumes =
  { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces =
  { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
  @Secured("CONTENT_OWNER")
  public JSONBasicResult sendAllDocuments(@RequestBody JSONSendDocuments input,
                                          @RequestParam(value = "sessionid") SessionLoadable session,
                                          @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
                                          HttpServletRequest request) throws ValidationException, SmsSendingException,
                                                                           ZipException, IOException, SignEngineException,
                                                                           MessagingException
  {
    JSONBasicResult result;
    synchronized (baseservice.getSemaphore(session.getSessionid()))
    {
      result = sendAllDocuments(session.getSession(), input, inSignMailConfigImmutable, request);
    }
    return result;
  }
  
  /**
   * Full send flow in a fixed order: validate, build attributes, add confirmation data, render,
   * create the Downloader, send the message, send the password, then record the Aushaendigung and
   * save the session. Each later step reads values that earlier steps put into mailTextAttributes.
   */
  public JSONBasicResult sendAllDocuments(Session session,
                                          JSONSendDocuments input,
                                          InSignMailConfigImmutable config,
                                          HttpServletRequest request) throws ValidationException,
                                                                   SmsSendingException,
                                                                   ZipException, IOException,
                                                                   SignEngineException,
                                                                   MessagingException
  {
    // Validation groups: smsonly checks only the SMS group; otherwise the Mail group is always
    // checked, plus the SMS group when SMS sending is enabled for the session.
    List<Class> validationGroups = new ArrayList<Class>();
    if(input.isSmsonly())
    {
      validationGroups.add(JSONSendDocuments.SMS.class);
    }
    else
    {
      if(session.getSessionConfigMutable().isSmsVersandEnabled())
      {
        validationGroups.add(JSONSendDocuments.SMS.class);
      }
      validationGroups.add(JSONSendDocuments.Mail.class);
    }
    JSONBasicResult output = getBaseservice().validate(input, JSONBasicResult.class,
                                                       validationGroups.toArray(new Class[0]));
    // On validation errors the validation result is returned before anything is rendered or sent.
    if(output.getError() != 0)
    {
      return output;
    }
    // Filled throughout the send and only added to the session in saveMailInfosAndAushaendigung,
    // after mail and password sending have not thrown.
    Aushaendigung aushaendigung = new Aushaendigung();

    String sender = getSender(session, input);

    Map<String, Object> mailTextAttributes = new HashMap<String, Object>();
    // Zip attachment settings are derived for the request's recipient before the other template
    // properties are added.
    mailTemplate.setZipAttachments(session, input.getRecipient(), mailTextAttributes);

    mailTemplate.addMailProperties(mailTextAttributes, session, request);
    // The request subject is put in here; further down, a blank value here means the subject is
    // rendered from the template instead.
    mailTextAttributes.put(TemplateVar.$TextSubject.name(), input.getSubject());
    mailTextAttributes.put(TemplateVar.$TextSalutation.name(), input.getSalutation());
    mailTextAttributes.put(TemplateVar.$TextNote.name(), input.getNote());
    mailTextAttributes.put(TemplateVar.$QESStartLink.name(), input.getQesStartLink());

    // SMS delivery needs both the smsonly flag and SMS sending enabled in the session; smsonly
    // with SMS disabled falls through to the mail path. Example: smsonly=true, enabled=false gives
    // messageAsSMS=false.
    boolean messageAsSMS = input.isSmsonly() && session.getSessionConfigMutable().isSmsVersandEnabled();

    // ggf. Inhalte anpassen
    if (session.isAushaendigungBestaetigungspflichtRelevant() )
    {
      String modus = session.getSessionConfigMutable().getAushaendigenBestaetigenModus();
      // Link mode is never used for SMS delivery, even when the mode is "LINK".
      boolean linkmode = StringUtils.equalsIgnoreCase(modus, "LINK") && !messageAsSMS;

      mailTextAttributes.put(TemplateVar.$BestaetigungRequired.name(), true);

      // Download confirmation needs documentEmailDownload. Without it, SMS delivery sets
      // $DownloadAsLink, while mail delivery switches to link mode with a warning.
      if (!session.getSessionConfigMutable().isDocumentEmailDownload() && !linkmode)
      {
        // warning! Aushaendigen bestätigen über DOWNLOAD ist nicht verfügbar
        // weil der DocumentEmailDownload dafür eine Enwendungsvoraussetzung ist.
        // Daher setzen wir auf LINK um!
        if (messageAsSMS)
        {
          mailTextAttributes.put(TemplateVar.$DownloadAsLink.name(), true);
        }
        else
        {
          linkmode = true;
          Log.jlog.warn("AushaendigenBestaetigenModus=DOWNLOAD zusammen mit DocumentEmailDownload=false ist nicht zulässig. Fallback auf Modus LINK.");
        }
      }

      // A new token is created on every send and stored on the Aushaendigung; the recipient later
      // sends it back through the link or the download URL.
      aushaendigung.setBestaetigungsToken(appIDGenerator.createID64());
      if (linkmode)
      {
        // Der Link wird aus dem aktuellen RootUrl erstellt und in der Property $Bestaetigungslink gespeichert.
        String linkRel = mailTextAttributes.get(TemplateVar.$RootUrl.name()) + "/aushaendigung/bestaetigen?token=" + aushaendigung.getBestaetigungsToken();
        mailTextAttributes.put(TemplateVar.$Bestaetigungslink.name(), linkRel);
      }
      else
      {
        // Der DownloadLink ist schon vorhanden. Dann wird er um den Bestätigungstoken ergänzt.
        this.modifyDownloadLink(mailTextAttributes, "bestaetigentoken", aushaendigung.getBestaetigungsToken());
      }

      // Steuerung
      mailTextAttributes.put(TemplateVar.$BestaetigungAsLink.name(), linkmode);
    }

    String text = "";
    String subject = "";
    MailData mailData = session.getMaildata();
    // Java monitors are reentrant, so if getSemaphore returns the same object the calling endpoint
    // already holds, this nested block does not block the thread.
    synchronized (baseservice.getSemaphore(session.getId()))
    {
      // noSubjectYet is true when the request subject is blank; in that case the chosen template
      // renders the subject, otherwise the user's subject is sent unchanged.
      Object mailTextAttributeSubject = mailTextAttributes.get(TemplateVar.$TextSubject.name());
      // Wenn oben ein neues Subject gesetzt wurde, dann nicht nochmals änderen
      String subjectValue = (mailTextAttributeSubject == null) ? null : mailTextAttributeSubject.toString();
      boolean noSubjectYet = StringUtils.isBlank(subjectValue);
      if(messageAsSMS)
      {
        // For must-be-read SMS the mustberead parameter is added before shortening, so the short
        // link still carries it.
        if(input.getSendMustberead())
        {
          this.modifyDownloadLink(mailTextAttributes, "mustberead", "true");
          // The long download link is replaced in the map by its shortened form, and the SMS
          // templates render with the short one.
          String longlink = mailTextAttributes.get(TemplateVar.$DownloadLink.name()).toString();
          String shortlink = linkShorteningService.shorten(longlink);
          mailTextAttributes.put(TemplateVar.$DownloadLink.name(), shortlink);
          text = mailTemplate.renderSMS(SMSTemplates.TEMPLATE_SMS_AUSHAENDIGEN_VVG, mailTextAttributes);
        }
        else
        {
          // shorten link
          String longlink = mailTextAttributes.get(TemplateVar.$DownloadLink.name()).toString();
          String shortlink = linkShorteningService.shorten(longlink);
          mailTextAttributes.put(TemplateVar.$DownloadLink.name(), shortlink);
          text = mailTemplate.renderSMS(SMSTemplates.TEMPLATE_SMS_AUSHAENDIGEN, mailTextAttributes);
        }
      }

      // Mail template precedence: fertig, then mustberead, then QES start, then the default
      // aushaendigen template.
      if(!messageAsSMS)
      {
        if(input.getSendFertig())
        {
          subject = noSubjectYet ? mailTemplate.renderSubject(MailTemplates.TEMPLATE_ABSCHLIESSEN, mailTextAttributes,
                                                              mailData, subjectValue)
                                 : subjectValue;
          text = mailTemplate.renderBody(MailTemplates.TEMPLATE_ABSCHLIESSEN, mailTextAttributes, mailData);
        }
        else if(input.getSendMustberead())
        {
          // mustberead=true in the download link makes downloadDocumentsProtected include only
          // documents flagged must-be-read.
          this.modifyDownloadLink(mailTextAttributes, "mustberead", "true");
          subject = noSubjectYet ? mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG,
                                                              mailTextAttributes, mailData, subjectValue)
                                 : subjectValue;
          text = mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG, mailTextAttributes, mailData);
        }
        else if(input.getQesMailType() != null && input.getQesMailType().equals(QESSTART))
        {
          subject = noSubjectYet ? mailTemplate.renderSubject(MailTemplates.TEMPLATE_QES_START, mailTextAttributes,
                  mailData, subjectValue)
                  : subjectValue;
          text = mailTemplate.renderBody(MailTemplates.TEMPLATE_QES_START, mailTextAttributes, mailData);
        }
        else
        {
          subject = noSubjectYet ? mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN, mailTextAttributes,
                                                              mailData, subjectValue)
                                 : subjectValue;
          text = mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN, mailTextAttributes, mailData);
        }
      }

      // Downloader anlegen
      if (session.getSessionConfigMutable().isDocumentEmailDownload() || messageAsSMS)
      {
        String messagePass;
        String subjectPass = "";
        // A password mail is only considered for mail delivery; otherwise the SMS password
        // template becomes the password message and subjectPass stays "".
        Boolean sendPwMail = mailTemplate.isSendPasswordMail(session, input)
            && !messageAsSMS;
        if (sendPwMail)
        {
          // Ausgehändigt per Email, aber TAN für den Download wird per Email versand
          if (input.getSendFertig())
          {
            subjectPass = mailTemplate.renderSubject(MailTemplates.TEMPLATE_ABSCHLIESSEN_PASS, mailTextAttributes,
                                                     mailData, subjectValue);
            messagePass = mailTemplate.renderBody(MailTemplates.TEMPLATE_ABSCHLIESSEN_PASS, mailTextAttributes, mailData);
          }
          else if (input.getSendMustberead())
          {
            this.modifyDownloadLink(mailTextAttributes, "mustberead", "true");
            subjectPass = mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG_PASS, mailTextAttributes,
                                                     mailData, subjectValue);
            messagePass = mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG_PASS, mailTextAttributes,
                                                  mailData);
          }
          else
          {
            subjectPass = mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN_PASS,
                                                     mailTextAttributes, mailData, subjectValue);
            messagePass = mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN_PASS, mailTextAttributes,
                                                  mailData);
          }
        }
        else
        {
          messagePass = mailTemplate.renderSMS(SMSTemplates.TEMPLATE_SMS_PASS, mailTextAttributes);
        }
        Downloader downloader = creator.createDownloader(session.getId(), input.getRecipient(),
                                                         input.getRecipientsms(),
                                                         messagePass, sender, subjectPass, text,
                                                         sendPwMail);
        
        session.setDownloader(downloader);
      }

      // SMS delivery sends only the rendered text; no attachments are built in that case.
      if(messageAsSMS) // if sending only SMS
      {
        sendSms(input.getRecipientsms(), text);
      }
      else
      {
        // create Mail Attachment
        MailAttachmentContainer attachmentContainer = getMailAttachmentCreator()
                                                                                .createAttachmentContainer(input,
                                                                                                           session,
                                                                                                           aushaendigung);
        // QES start mails are sent without attachments (null container) even though a container
        // was built. BCC comes from the stored MailData, because the request's bcc is only written
        // back after a successful send.
        if(input.getQesMailType() != null && input.getQesMailType().equals(QESSTART))
        {
          mailingEngine.sendmail(sender, mailData.getReplyTo(), mailData.getReturnPath(),
                                 input.getRecipient(), input.getRecipientcc(),
                                 session.getMaildata().getEmpfaengerBCC(), subject, text, null, session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), false);
        }
        else
        {
          mailingEngine.sendmail(sender, mailData.getReplyTo(), mailData.getReturnPath(),
                                 input.getRecipient(), input.getRecipientcc(),
                                 session.getMaildata().getEmpfaengerBCC(), subject, text, attachmentContainer,
                                 session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), false);
        }
      }

      try
      {
        // Password or TAN sending is skipped only for QES start mails; a null mail type counts as
        // not QES start.
        if(input.getQesMailType() == null
           || (input.getQesMailType() != null && !input.getQesMailType().equals(QESSTART)))
        {
          this.sendPassword(session, input, config, aushaendigung, sender, mailTextAttributes);
        }
      }
      catch(SmsSendingException | MessagingException | IOException e)
      {
        Log.jlog.warn("Fehler beim Versenden: ", e);
        // Fehler beim Passwort senden
        output.setError(1);
        output.setMessage(e.getMessage());
        getBaseservice().validate(output);
        return output;
      }

      // Recording happens only after both sends, and the session is saved through the accessor
      // while the lock is still held.
      saveMailInfosAndAushaendigung(session, input, request, aushaendigung, subject, text);
      getBaseservice().getSessionAccessor().saveSession(session.getId());    
    }
    getBaseservice().validate(output);
    return output;
  }
  
  /**
   * Versendet die Dokumente der Session als ZIP-Datei oder (format "pdf") als PDF-Container per Mail an den
   * Empfänger. Ist ein Passwort gesetzt, wird der Anhang damit geschützt.
   */
  public void sendBackgroundMail(Session session, String password, String recipient, String format, HttpServletRequest request) throws IOException,
  DocumentException, SignEngineException, ZipException, MessagingException
  {
    ByteArrayOutputStream dest = new ByteArrayOutputStream();
    try
    {
      // The zip name is used both as the attachment name and as the mail subject.
      String fileName = getMailAttachmentCreator().getNameZippedDocs(session);
      if("pdf".equalsIgnoreCase(format))
      {
        // Regex replace of ".zip" with ".pdf", e.g. "Unterlagen.zip" becomes "Unterlagen.pdf".
        fileName = fileName.replaceAll("\\.zip", ".pdf");
        // The envelope PDF template is taken from the resolved configuration path and falls back
        // to the bundled classpath default when that file is missing.
        String fpath = locResolver.process("file:/etc/conf/#webappname#/container.pdf");
        
        ByteArrayOutputStream envelopeOut = new ByteArrayOutputStream();
        Resource resource = getBaseservice().getApplicationContext().getResource(fpath);
        if (!resource.exists())
        {
          resource = getBaseservice().getApplicationContext().getResource("classpath:container-default.pdf");
        }
        documentService.createEnvelope(session, resource.getInputStream(), envelopeOut, true);
        
        // With a non-blank password the envelope is re-stamped into dest with AES-128, using the
        // same bytes as user and owner password and allowing printing only. The trimmed password
        // is encoded as ISO-8859-1, so characters outside Latin-1 become '?'.
        if (StringUtils.isNotBlank(password))
        {
          PdfReader reader = new PdfReader(new ByteArrayInputStream(envelopeOut.toByteArray()));
          PdfStamper stamper = new PdfStamper(reader, dest);
          byte[] passBytes = password.trim().getBytes("ISO-8859-1");
          stamper.setEncryption(passBytes, passBytes,
              PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
          stamper.close();
          reader.close();  
        }
        else
        {
          // Without a password the envelope buffer itself becomes the attachment source; closing a
          // commons-io ByteArrayOutputStream leaves its content readable.
          dest.close();
          dest = envelopeOut;
        }
      }
      else
      {
        // Zip path: every session document goes in, with the trimmed password or null for no
        // password, using the configured zip encryption method.
        getDocumentService().getDocumentsZipped(dest, session, session.getDocumentList(), true, password != null ? password.trim() : null, inSignMailConfigImmutable.getZipencmethod(), true, false);
      }
      dest.flush();
      
      // A single attachment; the same list is passed as both arguments of MailAttachmentContainer.
      MailAttachment attachment = new MailAttachment();
      attachment.setResource(new ByteArrayResource(dest.toByteArray()));
      attachment.setName(fileName);
      ArrayList<MailAttachment> attachments = new ArrayList<MailAttachment>();
      attachments.add(attachment);
        
      getUserAccessor().getUser(session.getUser());
      Map<String, Object> mailTextAttributes = new HashMap<String, Object>();
      mailTemplate.addMailProperties(mailTextAttributes, session, request);
      // Rendered with null MailData, so the background template sees only the properties added by
      // addMailProperties.
      String body = mailTemplate.renderBody(MailTemplates.TEMPLATE_BACKGROUNDHANDOUT, mailTextAttributes, null);
      
      String subject = fileName;
      // Sent with null sender, reply-to, return path, cc and bcc to the one given recipient.
      mailingEngine.sendmail(null,null,null, recipient, null, null, subject, body, new MailAttachmentContainer(attachments, attachments), null, false);
    }
    finally
    {
      if (Collections.singletonList(dest).get(0) != null)
      {
        dest.close();
      }
    }
  }

  /**
   * Adds key=value as a query parameter to $DownloadLink and does nothing when no link is set.
   * Existing parameters are kept, e.g. ".../documents/download?sessionid=S" with
   * ("mustberead","true") becomes "...?sessionid=S&mustberead=true". fromHttpUrl throws
   * IllegalArgumentException for a value that is not an http(s) URL.
   */
  protected void modifyDownloadLink(Map<String, Object> mailTextAttributes,
                                    String key,
                                    String value)
  {
    String link = (String) mailTextAttributes.get(TemplateVar.$DownloadLink.name());
    if(link != null)
    {
      UriComponents component = UriComponentsBuilder.fromHttpUrl(link).queryParam(key, value).build();
      mailTextAttributes.put(TemplateVar.$DownloadLink.name(), component.toString());
    }
  }

  /**
   * Writes the sent values back into MailData and completes the Aushaendigung record. The subject
   * and text go into the fertig, mustberead or originalunterlagen slot, chosen with the same
   * precedence as sending; a QES start mail lands in the originalunterlagen slot.
   */
  protected void saveMailInfosAndAushaendigung(Session session,
                                               JSONSendDocuments input,
                                               HttpServletRequest request,
                                               Aushaendigung aushaendigung,
                                               String subject,
                                               String text)
  {
    // save subject text, recipient, etc.
    session.getMaildata().setEmpfaenger(input.getRecipient());
    session.getMaildata().setEmpfaengerKopie(input.getRecipientcc());
    session.getMaildata().setEmpfaengerBCC(input.getRecipientbcc());

    // save all mail data, when sending is successfull
    session.getMaildata().setNote(input.getNote());
    session.getMaildata().setSalutation(input.getSalutation());

    if(input.getSendFertig())
    {
      session.getMaildata().setText_fertig(text);
      session.getMaildata().setSubject_fertig(subject);
    }
    else if(input.getSendMustberead())
    {
      session.getMaildata().setText_mustberead(text);
      session.getMaildata().setSubject_mustberead(subject);
    }
    else
    {
      session.getMaildata().setText_orignalunterlagen(text);
      session.getMaildata().setSubject_orignalunterlagen(subject);
    }

    // Types are added in the order Papier, Datei, then always E-Mail.
    if(input.isPapier())
    {
      aushaendigung.getTypen().add("Papier");
    }
    if(input.isDatei())
    {
      aushaendigung.getTypen().add("Datei");
    }

    // save email recipients
    List<String> recipients = parseRecipients(input.getRecipient());
    List<String> recipientscc = parseRecipients(input.getRecipientcc());
    List<String> recipientsbcc = parseRecipients(input.getRecipientbcc());
    // aushaendigung
    aushaendigung.getTypen().add("E-Mail");
    aushaendigung.getEmail().addAll(recipients);
    aushaendigung.setTimestamp(new Date());
    aushaendigung.setUserIP(request.getRemoteAddr());

    // remove("") drops only the first empty entry. Example: "a@x;;b@y" splits to [a@x, "", b@y],
    // which becomes [a@x, b@y]; trailing empties such as in "a@x;" are already dropped by
    // String.split.
    recipientscc.remove("");
    if(!recipientscc.isEmpty())
    {
      aushaendigung.getEmail().addAll(recipientscc);
    }
    recipientsbcc.remove("");
    if(!recipientsbcc.isEmpty())
    {
      aushaendigung.getEmail().addAll(recipientsbcc);
    }

    // save documents
    List<Document> filteredDocs = new ArrayList<Document>();
    // filterDocuments fills filteredDocs according to the mustberead flag, so the recorded
    // documents match what the download link offers.
    baseservice.filterDocuments(input.getSendMustberead(), session, filteredDocs);
    for(Document doc : filteredDocs)
    {
      aushaendigung.getDocids().add(doc.getId());
      // A missing file size is recorded as -1. intValue keeps only the low 32 bits, so sizes above
      // Integer.MAX_VALUE do not keep their value.
      Long size = doc.getDocumentStorage().getFileSize();
      if(size == null)
      {
        size = -1L;
      }
      aushaendigung.getDocSize().put(doc.getId(), size.intValue());
    }

    aushaendigung.setAbschliesen(input.getSendFertig());

    // Marks the session as handed over and appends this record; an accounting fertig event is
    // added only when the send was a fertig send.
    session.setSessionAusgehaendigtOriginal(true);
    session.getAusgehaendigt().add(aushaendigung);

    if(aushaendigung.isAbschliesen())
    {
      getBaseservice().getAccountingAdapter().addFertigEvent(session);
    }
  }

  /**
   * Sends the download or zip password only when TAN mail is configured, zip encryption is active,
   * and documents go out either as zip attachments or as e-mail download.
   */
  protected void sendPassword(Session session,
                              JSONSendDocuments input,
                              InSignMailConfigImmutable config,
                              Aushaendigung aushaendigung,
                              String sender,
                              Map<String, Object> mailTextAttributes) throws SmsSendingException, MessagingException, IOException
  {
    if(config.isSendtanmail() && getMailAttachmentCreator().isEncryptZipFile(config)
       && ((config.isZipattachments()) || session.getSessionConfigMutable().isDocumentEmailDownload()))
    {
      // SMS wins when SMS sending is enabled and the request has an SMS recipient; otherwise the
      // password goes out as a separate mail rendered from the *_PASS templates.
      if (session.getSessionConfigMutable().isSmsVersandEnabled() && mailTemplate.hasSmsRecipient(input))
      {
        sendTanSms(session, input.getRecipientsms(), aushaendigung, mailTextAttributes);
      }
      else
      {
        String subject_tan;
        String text_tan;
  
        MailData mailData = session.getMaildata();
  
        // Template choice follows the document mail: fertig, then mustberead, then the default
        // aushaendigen password template, each rendered with the request subject.
        if(input.getSendFertig())
        {
          subject_tan = mailTemplate.renderSubject(MailTemplates.TEMPLATE_ABSCHLIESSEN_PASS, mailTextAttributes,
                                                   mailData, input.getSubject());
          text_tan = mailTemplate.renderBody(MailTemplates.TEMPLATE_ABSCHLIESSEN_PASS, mailTextAttributes, mailData);
        }
        else if(input.getSendMustberead())
        {
          subject_tan = mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG_PASS, mailTextAttributes,
                                                   mailData, input.getSubject());
          text_tan = mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG_PASS, mailTextAttributes, mailData);
        }
        else
        {
          subject_tan = mailTemplate.renderSubject(MailTemplates.TEMPLATE_AUSHAENDIGEN_PASS,
                                                   mailTextAttributes, mailData, input.getSubject());
          text_tan = mailTemplate.renderBody(MailTemplates.TEMPLATE_AUSHAENDIGEN_PASS,
                                                   mailTextAttributes, mailData);
        }
        mailingEngine.sendmail(sender, session.getMaildata().getReplyTo(),
                               session.getMaildata().getReturnPath(), input.getRecipient(),
                               input.getRecipientcc(), session.getMaildata().getEmpfaengerBCC(),
                               subject_tan, text_tan, null, session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), true);
      }
    }
  }

  /**
   * Uses the request's sender unless it is null or whitespace-only, in which case it falls back to
   * the session user's e-mail; with no user found, null is returned. Example: sender "  " gives
   * the user's e-mail.
   */
  protected String getSender(Session session,
                             JSONSendDocuments input)
  {
    String sender = input.getSender();
    if(sender == null || sender.trim().length() == 0)
    {
      User user = getUserAccessor().getUser(session.getUser());
      if(user != null)
      {
        sender = user.getEmail();
      }

    }
    return sender;
  }

  /**
   * Download endpoint behind the link sent by mail or SMS: streams the session documents as an
   * unencrypted zip straight into the response and then confirms the optional bestaetigentoken.
   */
  @DocumentedType(value = "Alle Dokumente gepackt in einer ZIP-Datei bekommen", publicapi = true)
  @RequestMapping(value = "documents/download", method = {RequestMethod.GET, RequestMethod.POST})
  @Secured("ROLE_INSIGN_DOWNLOADER")
  public void downloadDocumentsProtected(@RequestParam(value = "sessionid") String sessionid,
                                         @RequestParam(value = "mustberead", required = false) boolean mustberead,
                                         @RequestParam(value = "bestaetigentoken", required = false) String bestaetigentoken,
                                         HttpServletResponse resp, HttpServletRequest request) throws Exception
  {
    Session session = getBaseservice().getSessionAccessor().loadSession(sessionid, null, null);
    synchronized (baseservice.getSemaphore(session.getId()))
    {
      // The session is reloaded by id inside the lock, so the zip is built from the state held by
      // the session accessor while this lock is kept.
      session = baseservice.getSessionAccessor().getSession(session.getId());

      // ... make zip
      InSignMailConfigImmutable config = getInSignMailConfigImmutable();
  
      // stream the ZipOutputStream directly to the Http Response
      // Filter docs
      Collection<Document> filteredDocs;
      // mustberead=true, as appended by modifyDownloadLink, restricts the zip to documents flagged
      // must-be-read.
      if(mustberead)
      {
        filteredDocs = new ArrayList<Document>();
        for(Document doc : session.getDocumentList())
        {
          if(doc.isMustberead())
          {
            filteredDocs.add(doc);
          }
        }
      }
      else
      {
        filteredDocs = session.getDocumentList();
      }
      String fileName = getMailAttachmentCreator().getNameZippedDocs(session);
  
      resp.setContentType("application/zip");
      // Served inline with the zip name from MailAttachmentCreator, the same name used for mailed
      // attachments.
      resp.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
      ServletOutputStream outputStream = resp.getOutputStream();
      getDocumentService()
                         .getDocumentsZipped(outputStream, session, filteredDocs, session.getSignEngineConfig().isEmbedBiometricData(), null,
                                             config.getZipencmethod(), true, false);
      outputStream.flush();
      // Confirmation runs only after the zip was written and flushed; if zipping throws, the token
      // is not confirmed.
      if(bestaetigentoken != null)
      {
        inSignAushaendigenService.bestaetigen(bestaetigentoken, request);
      }
    }
  }

  /**
   * Every exception thrown by this controller's handlers is passed to the base service, which
   * writes the error response.
   */
  @ExceptionHandler(Exception.class)
  public void handleExceptions(HttpServletRequest request,
                               HttpServletResponse response,
                               Exception exp) throws JsonGenerationException, JsonMappingException,
                                              IOException
  {
    getBaseservice().handleExceptions(request, response, exp);
  }



  /**
   * Stores the SMS recipient string in MailData, records each number and the type "SMS" on the
   * Aushaendigung, then sends the TAN text to each number separately. A non-blank text_tan_sms in
   * MailData is used as the template instead of the default SMS password template.
   */
  protected void sendTanSms(Session session,
                            String strSmsRecipient,
                            Aushaendigung aushaendigung, Map<String, Object> mailTextAttributes) throws SmsSendingException
  {
    MailData mailData = session.getMaildata();
    mailData.setEmpfaengerSMS(strSmsRecipient);
    List<String> smsRecipients = parseRecipients(strSmsRecipient);
    aushaendigung.getSms().addAll(smsRecipients);
    aushaendigung.getTypen().add("SMS");

    // message
    String text_tan_sms;
    if (StringUtils.isNotBlank(mailData.getText_tan_sms()))
    {
      text_tan_sms = mailTemplate.renderSMS(mailData.getText_tan_sms(), mailTextAttributes);
    }
    else
    {
      text_tan_sms = mailTemplate.renderSMS(SMSTemplates.TEMPLATE_SMS_PASS, mailTextAttributes);
    }

    // Numbers are sent one after another; an SmsSendingException stops the loop, so later numbers
    // get nothing.
    for(String recipient : smsRecipients)
    {
      getSmsSender().sendSMS(text_tan_sms, recipient);
    }
  }

  /**
   * Sends the same text to every number in the separated list; unlike sendTanSms it records
   * nothing.
   */
  protected void sendSms(String strSmsRecipient,
                         String text) throws SmsSendingException
  {
    List<String> smsRecipients = parseRecipients(strSmsRecipient);
    for(String recipient : smsRecipients)
    {
      getSmsSender().sendSMS(text, recipient);
    }
  }

  /**
   * Returns an empty list for null or blank input; otherwise returns the raw split pieces without
   * trimming, e.g. "a@x,b@y" gives [a@x, b@y].
   */
  protected List<String> parseRecipients(String recipients)
  {
    List<String> recipientList = new ArrayList<String>();
    if(StringUtils.isNotBlank(recipients))
    {
      String[] recipientsSplit = recipients.split(MAIL_SEPARATOR);
      recipientList.addAll(Arrays.asList(recipientsSplit));
    }
    return recipientList;
  }


  /**
   * The code reads collaborators both through these getters and directly through the fields; both
   * refer to the same field, so a setter call affects both paths.
   */
  public void setDocumentService(InSignDocumentService documentService)
  {
    this.documentService = documentService;
  }

  public InSignDocumentService getDocumentService()
  {
    return documentService;
  }

  public void setUserAccessor(UserAccessor userAccessor)
  {
    this.userAccessor = userAccessor;
  }

  public UserAccessor getUserAccessor()
  {
    return userAccessor;
  }

  public void setBaseservice(InSignBaseService baseservice)
  {
    this.baseservice = baseservice;
  }

  public InSignBaseService getBaseservice()
  {
    return baseservice;
  }

  public void setInSignMailConfigImmutable(InSignMailConfigImmutable inSignMailConfigImmutable)
  {
    this.inSignMailConfigImmutable = inSignMailConfigImmutable;
  }

  public InSignMailConfigImmutable getInSignMailConfigImmutable()
  {
    return inSignMailConfigImmutable;
  }


  public void setMailingEngine(MailingEngine mailingEngine)
  {
    this.mailingEngine = mailingEngine;
  }

  public MailingEngine getMailingEngine()
  {
    return mailingEngine;
  }


  public ISMSSender getSmsSender()
  {
    return smsSender;
  }

  public void setSmsSender(ISMSSender smsSender)
  {
    this.smsSender = smsSender;
  }


  public void setMailAttachmentCreator(MailAttachmentCreator mailAttachmentCreator)
  {
    this.mailAttachmentCreator = mailAttachmentCreator;
  }

  public MailAttachmentCreator getMailAttachmentCreator()
  {
    return mailAttachmentCreator;
  }

  public void setMailTemplate(MailTemplate mailTemplate)
  {
    this.mailTemplate = mailTemplate;
  }

  public MailTemplate getMailTemplate()
  {
    return mailTemplate;
  }


  public void setLogoutService(LogoutService logoutService)
  {
    this.logoutService = logoutService;
  }

  public LogoutService getLogoutService()
  {
    return logoutService;
  }

  public AppIDGenerator getAppIDGenerator()
  {
    return appIDGenerator;
  }
  
  public LocationResolver getLocResolver()
  {
    return locResolver;
  }
  
  public void setLocResolver(LocationResolver locResolver)
  {
    this.locResolver = locResolver;
  }

}
