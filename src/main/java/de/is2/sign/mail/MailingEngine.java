/*
 * Configures one JavaMail sender from the injected mail.* settings, once after injection and again
 * whenever properties are reloaded, and sends HTML mail through it. The public sendmail variants
 * accept recipient lists as strings separated by commas or semicolons. They split those lists and
 * hand them to the protected array-based sendmail. That method resolves sender and reply-to,
 * rewrites img sources into inline cid parts, adds To, Cc, Bcc and attachments, and sends,
 * optionally with a separate envelope sender, recording metrics when a metrics bean exists. The
 * variant that takes a filter partitions every recipient field by a regex and can send two
 * separate mails with different attachment sets. Every send uses the mailSender built by init, so
 * init must have run first.
 */
package de.is2.sign.mail;

import com.sun.mail.smtp.SMTPMessage;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.metrcis.IMetrics;
import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.DocumentTypeDetector;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.validation.EmailValidatorExt;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.InputStreamSource;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderDoNothingImpl;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * As a singleton this bean holds the one mailSender shared by all callers; a property reload
 * rebuilds that sender in place through propertiesRealoded.
 */
@Component
@Scope("singleton")
public class MailingEngine implements PropertyReloadingWatcher {
    /**
     * When non-blank, this configured address overrides the sender argument of every send, because
     * the protected sendmail reads the field first.
     */
    @Value("${mail.from}")
    private String sender;
    @Value("${mail.host}")
    private String host;
    @Value("${mail.protocol}")
    private String protocol;
    @Value("${mail.username}")
    private String username;
    /**
     * Kept in the form that SimpleCrypt.decrypt accepts; init decrypts it before handing it to
     * mailSender, and getPassword returns the stored form.
     */
    @Value("${mail.password}")
    private String password;
    /**
     * Used both for mailSender itself and for the smtp and smtps port properties built in init.
     */
    @Value("${mail.port}")
    private int port;

    @Value("${mail.smtp.auth}")
    private String auth;

    /**
     * Put into the JavaMail properties as a Boolean object under both the smtp and the smtps
     * prefix.
     */
    @Value("${mail.smtp.starttls.enable}")
    private boolean starttlsenable;

    @Value("${mail.debug}")
    private String debug;
    /**
     * Fully qualified class name that init instantiates reflectively; the class needs an
     * accessible no-argument constructor and must be assignable to JavaMailSenderImpl.
     */
    @Value("${mail.senderclass}")
    private String senderClass;

    /**
     * Replaced by a fresh instance on every init call; every send builds and sends its message
     * through whatever instance is current.
     */
    private JavaMailSenderImpl mailSender;
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private MailTemplate mailTemplate;
    @Autowired
    protected InSignBaseService inSignBaseService;
    /**
     * Optional collaborator; every metrics call below is guarded by a null check, so sending works
     * when no IMetrics bean exists.
     */
    @Autowired(required = false)
    IMetrics metrics;

    /**
     * Runs after injection and again from propertiesRealoded, so the field values current at that
     * moment are what the sender uses.
     */
    @PostConstruct
    public void init() {
        // This fallback instance stays in place when one of the three caught reflection exceptions
        // occurs, so the configuration steps below still run. A class of the wrong type instead
        // throws ClassCastException, which is not caught here and ends init.
        mailSender = new JavaMailSenderDoNothingImpl();
        try {
            mailSender = (JavaMailSenderImpl) Class.forName(senderClass).newInstance();
        } catch (InstantiationException e) {
            Log.jlog.error("Email initialisation failed", e);

        } catch (IllegalAccessException e) {
            Log.jlog.error("Email initialisation failed", e);

        } catch (ClassNotFoundException e) {
            Log.jlog.error("Email initialisation failed", e);

        }

        // The settings are copied from the fields at this point, so later setter calls on host,
        // port and similar fields reach the live sender only after init runs again.
        mailSender.setHost(host);
        mailSender.setProtocol(protocol);
        mailSender.setUsername(username);
        // The stored password is decrypted here, and only the decrypted value is given to the mail
        // sender.
        mailSender.setPassword(SimpleCrypt.decrypt(password));
        mailSender.setPort(port);

        // The same values are registered under both the smtp and the smtps prefix, so the
        // configuration applies whichever of the two the protocol field selects.
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", auth);
        props.put("mail.smtp.starttls.enable", starttlsenable);

        props.put("mail.smtps.host", host);
        props.put("mail.smtps.port", port);
        props.put("mail.smtps.auth", auth);
        props.put("mail.smtps.starttls.enable", starttlsenable);

        props.put("mail.debug", debug);

        // Sets UTF-8 as the MIME charset and switches off RFC 2231 parameter encoding; attachment
        // file names are therefore written in the plain parameter form.
        props.put("mail.mime.charset", "utf-8");
        props.put("mail.mime.encodeparameters", "false");

        // putAll merges these entries into the sender's existing JavaMail properties, overwriting
        // only keys that are already present.
        mailSender.getJavaMailProperties().putAll(props);

        // set external logging for mail
        Session session = mailSender.getSession();
        // Routes the session's debug output through the filtering proxy, so with mail.debug on,
        // protocol traces land in the application log instead of standard out.
        session.setDebugOut(createLoggingProxy(System.out));
    }

    /**
     * @param realPrintStream
     *            the real printstream
     * @return a printstream that proxies the system out with filters and logging
     */
    protected PrintStream createLoggingProxy(final PrintStream realPrintStream) {
        // Only println(String) is overridden; output from any other print method still goes
        // straight to the wrapped stream. A line such as "DEBUG SMTP: trying to connect" is logged
        // as "SMTP: trying to connect", while blank lines and lines without the DEBUG prefix are
        // dropped.
        return new PrintStream(realPrintStream) {
            @Override
            public void println(final String string) {
                if (StringUtils.isNotBlank(string) && string.startsWith("DEBUG")) {
                    Log.jlog.info(string.replaceFirst("DEBUG", "").trim());
                }
            }
        };
    }

    /**
     * Sendmail.
     *
     * @param strSender
     *            the sender
     * @param strReplyTo
     *            reply to
     * @param strReturnPath
     *            the adress for reject-mails
     * @param recipient
     *            the recipient
     * @param recipientcc
     *            the recipientcc
     * @param recipientbcc
     *            the recipientbcc
     * @param subject
     *            the subject
     * @param text
     *            the text
     * @param attachments
     *            the attachments
     * @throws MessagingException
     *             the messaging exception
     * @throws IOException
     *             the IO exception
     */
    public void sendmail(final String strSender, final String strReplyTo, final String strReturnPath, String recipient,
            String recipientcc, String recipientbcc, final String subject, final String text,
            final ArrayList<MailAttachment> attachments) throws MessagingException, IOException {
        // A null, empty or whitespace-only primary recipient fails at once with a
        // RuntimeException, before any splitting; the cc and bcc arguments may be null.
        if (!StringUtils.isNotBlank(recipient)) {
            throw new RuntimeException("No recipient(s) provided!");
        }
        // Split the recipient strings into arrays
        String[] recipientArray = (recipient != null ? recipient.split("[,;]") : new String[0]);
        String[] recipientccArray = (recipientcc != null ? recipientcc.split("[,;]") : new String[0]);
        String[] recipientbccArray = (recipientbcc != null ? recipientbcc.split("[,;]") : new String[0]);

        // Delegates to the array-based method with the attachment list unchanged; null means no
        // attachments.
        sendmail(strSender, strReplyTo, strReturnPath, recipientArray, recipientccArray, recipientbccArray, subject,
                text, attachments);
    }

    /**
     * @param strSender
     *            the sender
     * @param strReplyTo
     *            the reply to
     * @param strReturnPath
     *            the address for reject-emails
     * @param recipient
     *            the recipient
     * @param recipientcc
     *            the recipientcc
     * @param recipientbcc
     *            the recipientbcc
     * @param subject
     *            the subject
     * @param text
     *            the text
     * @param attachmentContainer
     *            the attachments
     * @param encryptFilter
     *            filter for email-addresses which shouldn't be encrypted
     * 
     * @param sendonlyEncrypted
     *            true: A unencryption email won't send
     * 
     * @throws MessagingException
     *             the messaging exception
     * @throws IOException
     *             the IO exception
     */
    public void sendmail(final String strSender, final String strReplyTo, final String strReturnPath, String recipient,
            String recipientcc, String recipientbcc, final String subject, final String text,
            final MailAttachmentContainer attachmentContainer, final String encryptFilter,
            final boolean sendonlyEncrypted) throws MessagingException, IOException {
        // Same guard as the list-based variant: the primary field must contain a non-blank value,
        // otherwise a RuntimeException is thrown.
        if (!StringUtils.isNotBlank(recipient)) {
            throw new RuntimeException("No recipient(s) provided!");
        }

        // Each field is partitioned separately by the filter into a group without encryption and a
        // group with encryption; a null cc or bcc becomes "", which produces two empty groups.
        IRecipientInfo recipientInfo = createRecipientInfo((recipient != null ? recipient : ""), encryptFilter);
        IRecipientInfo recipientInfoCC = createRecipientInfo((recipientcc != null ? recipientcc : ""), encryptFilter);
        IRecipientInfo recipientInfoBCC = createRecipientInfo((recipientbcc != null ? recipientbcc : ""), encryptFilter);

        // The promotion done by modifyRecipients is used here only as a test: its main recipient
        // is non-blank when any of the three encrypted groups is non-empty. The arrays sent below
        // come from the unpromoted groups, so each address keeps its own To, Cc or Bcc role.
        IRecipients recipientsEncryption = modifyRecipients(recipientInfo.getRecipientEncryption(),
                recipientInfoCC.getRecipientEncryption(), recipientInfoBCC.getRecipientEncryption());

        if (StringUtils.isNotBlank(recipientsEncryption.getRecipient())) {
            // Splitting an empty group gives a single "" entry, which the protected sendmail
            // skips, so a field without encrypted addresses adds no header.
            String[] recipientArrayEncryption = recipientInfo.getRecipientEncryption().split("[,;]");
            String[] recipientccArrayEncryption = recipientInfoCC.getRecipientEncryption().split("[,;]");
            String[] recipientbccArrayEncryption = recipientInfoBCC.getRecipientEncryption().split("[,;]");

            // The encrypted group receives the container's encrypted attachment list; a null
            // container sends the mail with no attachments.
            sendmail(strSender, strReplyTo, strReturnPath, recipientArrayEncryption, recipientccArrayEncryption,
                    recipientbccArrayEncryption, subject, text,
                    (attachmentContainer != null ? attachmentContainer.getAttachmentsEncrypted() : null));
        }

        // Same non-empty test, this time on the groups that matched the filter.
        IRecipients recipientsNoEncryption = modifyRecipients(recipientInfo.getRecipientNoEncryption(),
                recipientInfoCC.getRecipientNoEncryption(), recipientInfoBCC.getRecipientNoEncryption());

        if (false == sendonlyEncrypted && StringUtils.isNotBlank(recipientsNoEncryption.getRecipient())) {
            String[] recipientArrayNOEncryption = recipientInfo.getRecipientNoEncryption().split("[,;]");
            String[] recipientccArrayNOEncryption = recipientInfoCC.getRecipientNoEncryption().split("[,;]");
            String[] recipientbccArrayNOEncryption = recipientInfoBCC.getRecipientNoEncryption().split("[,;]");

            sendmail(strSender, strReplyTo, strReturnPath, recipientArrayNOEncryption, recipientccArrayNOEncryption,
                    recipientbccArrayNOEncryption, subject, text,
                    (attachmentContainer != null ? attachmentContainer.getAttachments() : null));

        }
    }

    /**
     * @param strSender
     *            the sender
     * @param recipient
     *            the recipient
     * @param recipientcc
     *            the recipientcc
     * @param recipientbcc
     *            the recipientbcc
     * @param subject
     *            the subject
     * @param text
     *            the text
     * @throws MessagingException
     *             the messaging exception
     * @throws IOException
     *             the IO exception
     */
    public void sendmail(final String strSender, final String recipient, final String recipientcc,
            final String recipientbcc, final String subject, final String text) throws MessagingException, IOException {
        // Convenience form with no reply-to, no return path and no attachments; the reply-to
        // therefore falls back to the resolved sender.
        sendmail(strSender, null, null, recipient, recipientcc, recipientbcc, subject, text, null);
    }

    /**
     * @param strSender
     *            the sender
     * @param strReplyTo
     *            reply to
     * @param recipient
     *            the recipient
     * @param recipientcc
     *            the recipientcc
     * @param recipientbcc
     *            the recipientbcc
     * @param subject
     *            the subject
     * @param text
     *            the text
     * @throws MessagingException
     *             the messaging exception
     * @throws IOException
     *             the IO exception
     */
    public void sendmail(final String strSender, final String strReplyTo, final String recipient,
            final String recipientcc, final String recipientbcc, final String subject, final String text)
            throws MessagingException, IOException {
        // Like the previous form but with an explicit reply-to; the envelope sender stays the one
        // the sender produces by default.
        sendmail(strSender, strReplyTo, null, recipient, recipientcc, recipientbcc, subject, text, null);
    }

    /**
     * @param strSender
     *            the sender
     * @param strReplyTo
     *            reply to
     * @param strReturnPath
     *            the adress for reject-mails
     * @param recipient
     *            the recipient
     * @param recipientcc
     *            the recipientcc
     * @param recipientbcc
     *            the recipientbcc
     * @param subject
     *            the subject
     * @param text
     *            the text
     * @throws MessagingException
     *             the messaging exception
     * @throws IOException
     *             the IO exception
     */
    public void sendmail(final String strSender, final String strReplyTo, final String strReturnPath,
            final String recipient, final String recipientcc, final String recipientbcc, final String subject,
            final String text) throws MessagingException, IOException {
        // Full header set without attachments; passes null, which the protected sendmail treats as
        // an empty attachment list.
        sendmail(strSender, strReplyTo, strReturnPath, recipient, recipientcc, recipientbcc, subject, text, null);
    }

    /**
     * The method sendmail.
     *
     * @param defaultSender
     *            - The sender (sendmail)
     * @param defaultReplyTo
     *            - Use this reply to instead of the sender - if not NULL
     * @param returnPath
     *            - the adress for reject-mails
     * @param recipients
     *            - The recipients
     * @param recipientscc
     *            - The recipient cc
     * @param recipientsbcc
     *            - The recipient bcc
     * @param defaultSubject
     *            - The subject
     * @param defaultText
     *            - The text
     * @param attachments
     *            - The attachments
     * @throws MessagingException
     *             is sending fails
     * @throws IOException
     *             if the attachment resource fails
     */
    protected void sendmail(final String defaultSender, final String defaultReplyTo, final String returnPath,
            final String[] recipients, final String[] recipientscc, final String[] recipientsbcc,
            final String defaultSubject, final String defaultText, final ArrayList<MailAttachment> attachments)
            throws MessagingException, IOException {

        // The message comes from the current mailSender, so the session and properties set by the
        // latest init apply to it.
        MimeMessage message = mailSender.createMimeMessage();

        // These locals shadow the fields; from here on "sender" is the resolved address, and the
        // configured value is read explicitly as this.sender.
        String subject, text, sender, replyTo;
        // Check if the email parameters are valid or null
        if ((defaultSubject != null) && (defaultSubject.trim().length() != 0)) {
            subject = defaultSubject;
        } else {
            subject = "";
        }

        if ((defaultText != null) && (defaultText.trim().length() != 0)) {
            text = defaultText;
        } else {
            text = "";
        }

        // The configured address wins; the caller's defaultSender is used only when the mail.from
        // value is null or blank.
        if ((this.sender != null) && (this.sender.trim().length() > 0)) {
            sender = this.sender;
        } else {
            sender = defaultSender;
        }

        // Without a usable reply-to argument, replies go to the resolved sender, including its
        // display-name part.
        if ((defaultReplyTo != null) && (defaultReplyTo.trim().length() > 0)) {
            replyTo = defaultReplyTo;
        } else {
            replyTo = sender;
        }

        // Multipart mode is required for the inline images and attachments added below, and UTF-8
        // is used for the text and headers.
        MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");
        // Check if the sender address is valid or not with personal name
        if (EmailValidatorExt.isMailWithPersonal(sender)) {
            helper.setFrom(new InternetAddress(EmailValidatorExt.getValueInAngles(sender),
                    EmailValidatorExt.getValueOutsideAngles(sender)));
        } else {
            helper.setFrom(new InternetAddress(sender, sender));
        }

        // Check if the Reply to address is valid or not with personal name
        if (EmailValidatorExt.isMailWithPersonal(replyTo)) {
            helper.setReplyTo(new InternetAddress(EmailValidatorExt.getValueInAngles(replyTo),
                    EmailValidatorExt.getValueOutsideAngles(replyTo)));
        } else {
            helper.setReplyTo(new InternetAddress(replyTo, replyTo));
        }

        helper.setSubject(subject);
        ArrayList<InlineImage> inlineImageList = new ArrayList<>();
        // The body is rewritten before setText so that the HTML already references the cid names.
        // The inline parts are added after setText, the order Spring's helper expects for inline
        // references to resolve.
        text = replaceImageCID(text, inlineImageList);

        // The second argument marks the body as HTML.
        helper.setText(text, true);

        // Check if there are any inline images available and add them accordingly
        for (InlineImage inlineImage : inlineImageList) {
            helper.addInline(inlineImage.getImageName(), inlineImage.getImageSource(), inlineImage.getContentType());
        }

        // Creating the recipients list to receive the email
        for (String recipient : recipients) {
            // Blank entries, produced by empty groups or by separators with nothing between them,
            // are skipped; each remaining entry goes in as given, with or without a display name.
            if (recipient.trim().length() > 0) {
                if (EmailValidatorExt.isMailWithPersonal(recipient)) {
                    helper.addTo(EmailValidatorExt.getValueInAngles(recipient),
                            EmailValidatorExt.getValueOutsideAngles(recipient));
                } else {
                    helper.addTo(recipient);
                }
            }
        }
        // Creating the recipients list to receive the email copy
        for (String recipient : recipientscc) {
            if (recipient.trim().length() > 0) {
                if (EmailValidatorExt.isMailWithPersonal(recipient)) {
                    helper.addCc(EmailValidatorExt.getValueInAngles(recipient),
                            EmailValidatorExt.getValueOutsideAngles(recipient));
                } else {
                    helper.addCc(recipient);
                }
            }
        }
        // Creating the recipients list to receive the email copy without fellow recipients knowing
        for (String recipient : recipientsbcc) {
            if (recipient.trim().length() > 0) {
                if (EmailValidatorExt.isMailWithPersonal(recipient)) {
                    helper.addBcc(EmailValidatorExt.getValueInAngles(recipient),
                            EmailValidatorExt.getValueOutsideAngles(recipient));
                } else {
                    helper.addBcc(recipient);
                }
            }
        }

        // Each attachment name is cleaned before use: the listed special characters are removed
        // and ß is replaced by "ss". For example, "Straße$.pdf" becomes "Strasse.pdf".
        if (attachments != null) {
            for (MailAttachment elem : attachments) {
                String attachmentName = elem.getName();

                // remove special-chars from attachment-name
                attachmentName = attachmentName.replaceAll("[\\$\\§\\`\\´\\²\\³\\°]", "");
                attachmentName = attachmentName.replaceAll("\\ß", "ss");

                helper.addAttachment(attachmentName, elem.getResource());
            }
        }

        // A non-blank return path wraps the message in an SMTPMessage whose envelope sender, the
        // SMTP MAIL FROM address, differs from the From header, so bounces go to the return path.
        // Otherwise the message is sent as built.
        try {
            if ((returnPath != null) && (returnPath.trim().length() > 0)) {
                SMTPMessage smtpMsg = new SMTPMessage(message);
                smtpMsg.setEnvelopeFrom(returnPath);
                mailSender.send(smtpMsg);
            } else {
                mailSender.send(message);
            }
        } catch (MailSendException e) {
            Log.jlog.error(e);
            if (metrics != null) {
                metrics.eventFailure(MetricsEvent.EMAIL, message.getSize(), e);
            }
            throw new MessagingException(getMessage("error.mail.general") + "<br/>" + e.getMessage(), e);
        }
        // Success is recorded only after send returns without an exception.
        if (metrics != null) {
            metrics.eventPositive(MetricsEvent.EMAIL, message.getSize());
        }
    }

    /**
     * Gets the message.
     *
     * @param messageId
     *            the message id
     * @return the message
     */
    protected String getMessage(final String messageId) {
        // Looks up the text in the base service's message source and passes no request.
        return getInSignBaseService().getIs2MessageSource().getMessage(messageId, (HttpServletRequest) null);
    }

    /**
     * @param text
     *            the text
     * @param inlineImageList
     *            the inline image list
     * @return the matching string
     */
    protected String replaceImageCID(final String text, ArrayList<InlineImage> inlineImageList) {
        // A null body is returned as null and adds no images; the protected sendmail always passes
        // a non-null string.
        if (text == null) {
            return null;
        }
        // Captures the src value of each img tag in single or double quotes. For `<img alt="x"
        // src="data:image/png;base64,...">` group 1 is "data:image/png;base64,...".
        String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        Pattern p = Pattern.compile(imgRegex);
        Matcher m = p.matcher(text);
        // One counter serves both branches, so image names stay unique within a single call
        // (bild0, bild1, and so on), whatever their source.
        int i = 0;
        // Replacements go into a copy, while the matcher keeps scanning the unchanged original
        // text, so match positions stay valid.
        String newText = text;
        while (m.find()) {
            String group = m.group(1);

            if (group.startsWith("data:")) {
                // Splitting "data:image/png;base64,..." on "data:" leaves the leading "" at index
                // 0 and the payload at index 1; the media type is the part before the first
                // semicolon, here "image/png".
                String[] splited = group.split("data:");
                Metadata metadata = new Metadata();
                try {
                    String media = StringUtils.substringBefore(splited[1], ";");
                    // An invalid media type name makes Tika throw MimeTypeException, which is
                    // logged below, and the src is left unchanged.
                    MimeType type = TikaConfig.getDefaultConfig().getMimeRepository().forName(media);

                    // Only image types that carry a "base64," payload are converted; any other
                    // data URI stays in the HTML as it is.
                    if (type.getType().getType().equalsIgnoreCase("image") && splited.length >= 2
                            && splited[1] != null && splited[1].split("base64,").length >= 2) {
                        String base64Image = splited[1].split("base64,")[1];

                        // The extension is the subtype of the detected type, so "image/png" with
                        // counter 0 gives "bild0.png".
                        String imageName = "bild" + (i++) + "." + type.getType().getSubtype();

                        // String.replace swaps every occurrence of this exact src value in the
                        // working copy for the cid reference.
                        newText = newText.replace(group, "cid:" + imageName);

                        // With a null list the HTML is still rewritten, but no image bytes are
                        // collected.
                        if (inlineImageList != null) {
                            // The decoded bytes are held in memory as a resource the helper can
                            // read when it builds the inline part.
                            InputStreamSource imageSource = new ByteArrayResource(Base64.decodeBase64(base64Image));
                            inlineImageList.add(new InlineImage(imageName, imageSource, type.toString()));
                        }
                    }
                } catch (MimeTypeException e) {
                    Log.jlog.error("error rendering inline images for email", e);
                }
            } else if (!(group.startsWith("http") || group.startsWith("https"))) {

                Object resource;
                // Only this exact path is read from the classpath; every other path goes through
                // applicationContext.getResource, whose resolution depends on the running context.
                if (group.equals("template/email/publicresources/header.png")) {
                    // this is the resource in our signatureportal-template... this one is in classpath
                    // -> other resources are loaded via the application context
                    resource = new ClassPathResource(group);
                } else {
                    resource = applicationContext.getResource(group);
                }

                // The media type is detected from the file name only: no stream is passed, just
                // "." plus the lowercased extension. For example, "img/logo.PNG" becomes ".png",
                // and Tika maps that to image/png.
                String extension = StringUtils.substringAfterLast(group, ".").toLowerCase();
                Metadata tikameta = new Metadata();
                tikameta.set(Metadata.RESOURCE_NAME_KEY, "." + extension);
                try {
                    MediaType type = TikaConfig.getDefaultConfig().getMimeRepository().detect(null, tikameta)
                            .getBaseType();

                    // The lowercased extension must appear in the array returned by
                    // getAllowedImageMimeTypes. Otherwise, or when the list is null, the path is
                    // logged as invalid and the src stays unchanged.
                    if (inlineImageList != null
                            && Arrays.asList(DocumentTypeDetector.getAllowedImageMimeTypes()).contains(extension)) {
                        String imageName = "bild" + (i++) + "." + type.getSubtype();

                        newText = newText.replace(group, "cid:" + imageName);

                        // The resource is cast so the helper can open a fresh stream when it
                        // attaches the image; both resource kinds used above implement
                        // InputStreamSource.
                        inlineImageList.add(new InlineImage(imageName, (InputStreamSource) resource, type.toString()));
                    } else {
                        Log.jlog.error("the provided resource in an email template is not a valid image: " + group);
                    }
                } catch (IOException e) {
                    Log.jlog.error("error rendering inline images for email", e);
                }
            }
        }

        // Returns the HTML with every converted src replaced; unconverted sources keep their
        // original value.
        return newText;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.is2.properties.internal.PropertyReloadingWatcher#propertiesRealoded()
     */
    @Override
    public void propertiesRealoded() {
        // Re-runs the complete initialization, so a reload creates a new sender instance from the
        // current field values.
        init();
    }

    /**
     * @param recipient
     *            of email
     * @param filter
     *            for email-addresses which shouldn't be encrypted
     * @return struct with recipients
     */
    protected IRecipientInfo createRecipientInfo(final String recipient, final String filter) {
        List<String> recipientList = Arrays.asList(recipient.split("[,;]"));
        List<String> recipientNoEncryptionList = new ArrayList<String>();
        List<String> recipientEncryptionList = new ArrayList<String>();
        for (String recipientActual : recipientList) {
            if (isFilterHit(filter, recipientActual)) {
                recipientNoEncryptionList.add(recipientActual);
            } else {
                recipientEncryptionList.add(recipientActual);
            }
        }

        final String separator = ",";
        // Joining an empty list gives "", which the callers test with isNotBlank.
        final String recipientNoEncryption = StringUtils.join(recipientNoEncryptionList, separator);
        final String recipientEncryption = StringUtils.join(recipientEncryptionList, separator);

        // The returned holder is immutable and only exposes the two joined strings captured above.
        return new IRecipientInfo() {
            @Override
            public String getRecipientNoEncryption() {
                return recipientNoEncryption;
            };

            @Override
            public String getRecipientEncryption() {
                return recipientEncryption;
            };

        };
    }

    /**
     * @param recipient
     *            set to recipient
     * @param recipientCC
     *            set to recipient cc
     * @param recipientBCC
     *            set to recipient bcc
     * @return struct with all recipients
     */
    protected IRecipients modifyRecipients(final String recipient, final String recipientCC, final String recipientBCC) {

        // The first non-empty field becomes the main recipient. If To is empty, CC is promoted and
        // cleared while BCC is kept; if To and CC are empty, BCC is promoted. For example, ("",
        // "c@x", "b@x") gives ("c@x", "", "b@x"). isEmpty counts whitespace-only values as
        // present.
        final String recipientResult;
        final String recipientResultCC;
        final String recipientResultBCC;

        if (!StringUtils.isEmpty(recipient)) {
            recipientResult = recipient;
            recipientResultCC = recipientCC;
            recipientResultBCC = recipientBCC;
        } else if (!StringUtils.isEmpty(recipientCC)) {
            recipientResult = recipientCC;
            recipientResultCC = "";
            recipientResultBCC = recipientBCC;
        } else if (!StringUtils.isEmpty(recipientBCC)) {
            recipientResult = recipientBCC;
            recipientResultCC = "";
            recipientResultBCC = "";
        } else {
            recipientResult = "";
            recipientResultCC = "";
            recipientResultBCC = "";
        }

        return new IRecipients() {
            @Override
            public String getRecipient() {
                return recipientResult;
            };

            @Override
            public String getRecipientCC() {
                return recipientResultCC;
            };

            @Override
            public String getRecipientBCC() {
                return recipientResultBCC;
            };

        };
    }

    /**
     * @param filter
     *            filter
     * @param anyString
     *            value which is look at the filter
     * @return true: filter matches anyString
     */
    public static boolean isFilterHit(final String filter, final String anyString) {
        // The filter is compiled as a regex on every call, and find accepts a match anywhere in
        // the value; a null or empty filter never matches. An invalid pattern throws
        // PatternSyntaxException to the caller.
        if (StringUtils.isNotEmpty(filter)) {
            Pattern p = Pattern.compile(filter);
            Matcher m = p.matcher(anyString);
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the sender
     */
    public String getSender() {
        return sender;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        // Returns the value as stored, before the decryption applied in init.
        return password;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the auth
     */
    public String getAuth() {
        return auth;
    }

    /**
     * @return the starttlsenable
     */
    public boolean isStarttlsenable() {
        return starttlsenable;
    }

    /**
     * @return the debug
     */
    public String getDebug() {
        return debug;
    }

    /**
     * @return the senderClass
     */
    public String getSenderClass() {
        return senderClass;
    }

    /**
     * @return the mailSender
     */
    public JavaMailSenderImpl getMailSender() {
        return mailSender;
    }

    /**
     * @return the applicationContext
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * @return the mailTemplate
     */
    public MailTemplate getMailTemplate() {
        return mailTemplate;
    }

    /**
     * @return the metrics
     */
    public IMetrics getMetrics() {
        return metrics;
    }

    /**
     * @param sender
     *            the sender to set
     */
    public void setSender(final String sender) {
        // Takes effect on the next send, since the protected sendmail reads this field directly
        // each time.
        this.sender = sender;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(final String host) {
        // Changes only the field; the live mailSender keeps the old host until init runs again.
        // The same applies to protocol, username, password, port, auth, starttlsenable, debug and
        // senderClass.
        this.host = host;
    }

    /**
     * @param protocol
     *            the protocol to set
     */
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(final int port) {
        this.port = port;
    }

    /**
     * @param auth
     *            the auth to set
     */
    public void setAuth(final String auth) {
        this.auth = auth;
    }

    /**
     * @param starttlsenable
     *            the starttlsenable to set
     */
    public void setStarttlsenable(final boolean starttlsenable) {
        this.starttlsenable = starttlsenable;
    }

    /**
     * @param debug
     *            the debug to set
     */
    public void setDebug(final String debug) {
        this.debug = debug;
    }

    /**
     * @param senderClass
     *            the senderClass to set
     */
    public void setSenderClass(final String senderClass) {
        this.senderClass = senderClass;
    }

    /**
     * @param mailSender
     *            the mailSender to set
     */
    public void setMailSender(final JavaMailSenderImpl mailSender) {
        // The sender set here is replaced by a new instance the next time init or a property
        // reload runs.
        this.mailSender = mailSender;
    }

    /**
     * @param applicationContext
     *            the applicationContext to set
     */
    public void setApplicationContext(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * @param mailTemplate
     *            the mailTemplate to set
     */
    public void setMailTemplate(final MailTemplate mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    /**
     * @param inSignBaseService
     *            the inSignBaseService to set
     */
    public void setInSignBaseService(final InSignBaseService inSignBaseService) {
        this.inSignBaseService = inSignBaseService;
    }

    /**
     * @param metrics
     *            the metrics to set
     */
    public void setMetrics(final IMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Compares all fields through their getters, including the collaborators and the mailSender
     * instance, so two engines are equal only if they share those objects or those objects report
     * equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MailingEngine)) {
            return false;
        }
        final MailingEngine other = (MailingEngine) o;
        // The reverse canEqual check keeps equality symmetric when a subclass overrides canEqual
        // to accept only its own type.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$sender = this.getSender();
        final Object other$sender = other.getSender();
        if (this$sender == null ? other$sender != null : !this$sender.equals(other$sender)) {
            return false;
        }
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) {
            return false;
        }
        final Object this$protocol = this.getProtocol();
        final Object other$protocol = other.getProtocol();
        if (this$protocol == null ? other$protocol != null : !this$protocol.equals(other$protocol)) {
            return false;
        }
        final Object this$username = this.getUsername();
        final Object other$username = other.getUsername();
        if (this$username == null ? other$username != null : !this$username.equals(other$username)) {
            return false;
        }
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) {
            return false;
        }
        if (this.getPort() != other.getPort()) {
            return false;
        }
        final Object this$auth = this.getAuth();
        final Object other$auth = other.getAuth();
        if (this$auth == null ? other$auth != null : !this$auth.equals(other$auth)) {
            return false;
        }
        if (this.isStarttlsenable() != other.isStarttlsenable()) {
            return false;
        }
        final Object this$debug = this.getDebug();
        final Object other$debug = other.getDebug();
        if (this$debug == null ? other$debug != null : !this$debug.equals(other$debug)) {
            return false;
        }
        final Object this$senderClass = this.getSenderClass();
        final Object other$senderClass = other.getSenderClass();
        if (this$senderClass == null ? other$senderClass != null : !this$senderClass.equals(other$senderClass)) {
            return false;
        }
        final Object this$mailSender = this.getMailSender();
        final Object other$mailSender = other.getMailSender();
        if (this$mailSender == null ? other$mailSender != null : !this$mailSender.equals(other$mailSender)) {
            return false;
        }
        final Object this$applicationContext = this.getApplicationContext();
        final Object other$applicationContext = other.getApplicationContext();
        if (this$applicationContext == null ? other$applicationContext != null
                : !this$applicationContext.equals(other$applicationContext)) {
            return false;
        }
        final Object this$mailTemplate = this.getMailTemplate();
        final Object other$mailTemplate = other.getMailTemplate();
        if (this$mailTemplate == null ? other$mailTemplate != null : !this$mailTemplate.equals(other$mailTemplate)) {
            return false;
        }
        final Object this$inSignBaseService = this.getInSignBaseService();
        final Object other$inSignBaseService = other.getInSignBaseService();
        if (this$inSignBaseService == null ? other$inSignBaseService != null
                : !this$inSignBaseService.equals(other$inSignBaseService)) {
            return false;
        }
        final Object this$metrics = this.getMetrics();
        final Object other$metrics = other.getMetrics();
        if (this$metrics == null ? other$metrics != null : !this$metrics.equals(other$metrics)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses that add state can override this method so that their instances do not compare
     * equal to plain MailingEngine instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MailingEngine;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so equal engines hash alike. The fixed values are 43
        // for null and 79 or 97 for the boolean. The hash changes whenever a field changes,
        // including after init replaces mailSender.
        final int PRIME = 59;
        int result = 1;
        final Object $sender = this.getSender();
        result = result * PRIME + ($sender == null ? 43 : $sender.hashCode());
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $protocol = this.getProtocol();
        result = result * PRIME + ($protocol == null ? 43 : $protocol.hashCode());
        final Object $username = this.getUsername();
        result = result * PRIME + ($username == null ? 43 : $username.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        result = result * PRIME + this.getPort();
        final Object $auth = this.getAuth();
        result = result * PRIME + ($auth == null ? 43 : $auth.hashCode());
        result = result * PRIME + (this.isStarttlsenable() ? 79 : 97);
        final Object $debug = this.getDebug();
        result = result * PRIME + ($debug == null ? 43 : $debug.hashCode());
        final Object $senderClass = this.getSenderClass();
        result = result * PRIME + ($senderClass == null ? 43 : $senderClass.hashCode());
        final Object $mailSender = this.getMailSender();
        result = result * PRIME + ($mailSender == null ? 43 : $mailSender.hashCode());
        final Object $applicationContext = this.getApplicationContext();
        result = result * PRIME + ($applicationContext == null ? 43 : $applicationContext.hashCode());
        final Object $mailTemplate = this.getMailTemplate();
        result = result * PRIME + ($mailTemplate == null ? 43 : $mailTemplate.hashCode());
        final Object $inSignBaseService = this.getInSignBaseService();
        result = result * PRIME + ($inSignBaseService == null ? 43 : $inSignBaseService.hashCode());
        final Object $metrics = this.getMetrics();
        result = result * PRIME + ($metrics == null ? 43 : $metrics.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field through its getter in declaration order, with the
        // inSignBaseService and metrics fields at the end.
        return "MailingEngine(sender=" + this.getSender() + ", host=" + this.getHost() + ", protocol="
                + this.getProtocol() + ", username=" + this.getUsername() + ", password=" + this.getPassword()
                + ", port=" + this.getPort() + ", auth=" + this.getAuth() + ", starttlsenable="
                + this.isStarttlsenable() + ", debug=" + this.getDebug() + ", senderClass=" + this.getSenderClass()
                + ", mailSender=" + this.getMailSender() + ", applicationContext=" + this.getApplicationContext()
                + ", mailTemplate=" + this.getMailTemplate() + ", inSignBaseService=" + this.getInSignBaseService()
                + ", metrics=" + this.getMetrics() + ")";
    }

    /**
     * Used by getMessage to reach the message source for localized error texts.
     */
    public InSignBaseService getInSignBaseService() {
        return inSignBaseService;
    }

    /**
     * Result type of modifyRecipients: the three recipient strings after promotion.
     */
    protected static interface IRecipients {
        String getRecipient();

        String getRecipientCC();

        String getRecipientBCC();

    }

    /**
     * Result type of createRecipientInfo: the comma-joined addresses of one field, split by
     * whether they matched the filter.
     */
    protected static interface IRecipientInfo {
        String getRecipientNoEncryption();

        String getRecipientEncryption();

    }

}
