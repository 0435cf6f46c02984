/*
 * Renders mail bodies, mail subjects and SMS texts from FreeMarker templates, which are either
 * classpath files under /template/ or template source given as a string. Callers first fill an
 * attribute map with session-derived values through the public addMailProperties overload and then
 * call a renderBody, renderSubject or renderSMS variant. Every render goes through render, which
 * copies the map, adds defaults for keys that are still empty, processes the template with the
 * resolved locale and, for bodies, passes the output to the CSS variable processor. Per-session
 * MailData texts take precedence over the built-in templates when they are set for the matching
 * template id.
 */
package de.is2.sign.mail;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.converter.InSignCssVariablesProcessor;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignMailConfigImmutable;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.MailData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.util.IOUtil;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.Environment;
import freemarker.core.PlainTextOutputFormat;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MailTemplate {

    /**
     * Time zone id used for every formatted date in mail attributes; an id TimeZone does not
     * recognize makes the formats fall back to GMT.
     */
    @Value("${berater.timezone}")
    private String beraterTimezone;

    @Autowired
    protected InSignBaseService baseservice;

    protected static final String FOLDER_TEMPLATE = "/template/";

    protected static final String FOLDER_VARIABLES = FOLDER_TEMPLATE + "variables/";

    public static final String HIDE_FIELD = "$hidden";

    /**
     * When set, this root URL is used for links instead of one derived from the incoming request.
     */
    @Value("${extern.config.link}")
    private String externConfigLink;

    /**
     * Fallback imprint, used only when the message "mt.imprint" is blank for the locale.
     */
    @Value("${mail.text.imprint}")
    private String imprint;

    /**
     * Default for $ZipAttachments when the session's zip encryption filter does not match the
     * recipient.
     */
    @Value("${mail.zip}")
    private boolean zipattachments;

    @Autowired
    private MailHeaderImageProvider mailHeaderImageProvider;

    @Autowired
    private InSignBaseService inSignBaseService;

    @Autowired
    private InSignMailConfigImmutable inSignMailConfigImmutable;

    @Autowired
    private IS2MessageSource messageSource;

    @Autowired
    private UserAccessor userAccessor;

	@Autowired
	private InSignCssVariablesProcessor inSignCssVariablesProcessor;

    /**
     * One shared FreeMarker configuration for every template this bean loads or parses; the
     * constructor sets it up before any render can run.
     */
    private final Configuration templateConfig = new Configuration(Configuration.VERSION_2_3_25);

    /**
     * Holds the locale most recently resolved by getLocale; each call overwrites it, and the
     * methods use the value that getLocale returns.
     */
    private Locale locale;

    public MailTemplate() {
        // Template names are resolved on the context class loader relative to /template/, so
        // "/email/body/x.ftl" is looked up as /template/email/body/x.ftl.
        templateConfig.setTemplateLoader(new ClassTemplateLoader(Thread.currentThread()
                .getContextClassLoader(), FOLDER_TEMPLATE));
        // Plain text output format means FreeMarker applies no automatic escaping to interpolated
        // values.
        templateConfig.setOutputFormat(PlainTextOutputFormat.INSTANCE);
        // Limits the ?new built-in to the safer resolver and disables ?api, so template text
        // cannot instantiate arbitrary classes or reach the Java API of the model objects.
        templateConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        templateConfig.setAPIBuiltinEnabled(false);
    }

    /**
     * Text erzeugen
     */
    protected String render(Template template, Map<String, Object> properties, boolean useCSS) {
        // Convenience form that renders with UTF-8 output encoding.
        return render(template, "UTF-8", properties, useCSS);
    }

    /** Attribute mit Standard-Werten belegen */
    public void addMailProperties(Map<String, Object> mailTextAttributes, Session session,
                                  HttpServletRequest request) {

        // An existing non-blank $RootUrl is kept; otherwise the configured link wins, and only
        // when it is blank and a request exists is the base URL derived from the request.
        String rootURL = (String)mailTextAttributes.get(TemplateVar.$RootUrl.name());
        if (StringUtils.isBlank(rootURL)) {
            if (request != null) {
                rootURL = StringUtils.isBlank(externConfigLink) ? inSignBaseService
                        .trySettingBaseUrl(request) : externConfigLink;
            } else {
                rootURL = externConfigLink;
            }
        }

        putIfAbsent(mailTextAttributes, TemplateVar.$RootUrl, rootURL);

        // Both formats take their pattern from the message source for the request's language and
        // then use the configured time zone, so the same instant prints the same way no matter
        // where the server runs.
        SimpleDateFormat dateFormat = new SimpleDateFormat(messageSource.getMessage("mailtemplates.dateformat",
                request));
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(messageSource.getMessage(
                "mailtemplates.datetimeformat", request));
        dateFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));

        // Starts with the client or default locale; a berater who has a language tag, for example
        // "de", overrides it with Locale.forLanguageTag.
        Locale locale = getLocale();

        if (session != null) {
            // The download link is the root URL followed by "/mail/documents/download?sessionid="
            // and the session id.
            String link = rootURL + "/mail/documents/download?sessionid=" + session.getId();
            User berater = null;
            if (session.getUser() != null) {
                berater = userAccessor.getUser(session.getUser());
                if (berater != null && berater.getLanguage() != null) {
                    locale = Locale.forLanguageTag(berater.getLanguage());
                }
            }

            putIfAbsent(mailTextAttributes, TemplateVar.$DownloadLink, link);

            // All values below go through putIfAbsent, so an attribute the caller already set is
            // left unchanged and the session value is only a default.
            putIfAbsent(mailTextAttributes, TemplateVar.$TAN, session.getTransaktionsnummer());
            putIfAbsent(mailTextAttributes, TemplateVar.$SessionName,
                    IOUtil.cleanVorgangsname(session.getDisplayname()));
            // A missing berater yields empty name, id and email, and $BeraterHasEMail becomes
            // false.
            putIfAbsent(mailTextAttributes, TemplateVar.$BeraterName,
                    IOUtil.cleanVorgangsname(berater != null ? berater.getFullName() : ""));
            putIfAbsent(mailTextAttributes, TemplateVar.$BeraterID,
                    IOUtil.cleanVorgangsname(berater != null ? berater.getId() : ""));
            putIfAbsent(mailTextAttributes, TemplateVar.$BeraterEMail,
                    IOUtil.cleanVorgangsname(berater != null ? berater.getEmail() : ""));
            putIfAbsent(mailTextAttributes, TemplateVar.$UserStyles, getUserStyles(session, berater));
            putIfAbsent(mailTextAttributes, TemplateVar.$KundeName,
                    IOUtil.cleanVorgangsname(session.getDisplaycustomer()));
            // Dates here come from the session's last touch time; because render later only fills
            // empty keys, these values take the place of the current-time dates it would otherwise
            // add.
            putIfAbsent(mailTextAttributes, TemplateVar.$Date,
                    dateFormat.format(session.getTouchedAny(true)));
            putIfAbsent(mailTextAttributes, TemplateVar.$DateTime,
                    dateTimeFormat.format(session.getTouchedAny(true)));
            putIfAbsent(mailTextAttributes, TemplateVar.$BeraterHasEMail,
                    StringUtils.isNotBlank(berater != null ? berater.getEmail() : ""));

            // The recipient is the MailData recipient when the session has MailData, otherwise an
            // empty string.
            setZipAttachments(session, session.getMaildata() != null ? session.getMaildata()
                    .getEmpfaenger() : "", mailTextAttributes);
            // The zip password is exposed only when zip passwords are enabled in the mail
            // configuration; otherwise the template sees an empty string.
            String pw = inSignMailConfigImmutable.isZipPasswordEnabled() ? session
                    .getSessionConfigMutable().getZipPassword() : "";
            putIfAbsent(mailTextAttributes, TemplateVar.$Password, pw);

            // Soll als Link versendet werden
            putIfAbsent(mailTextAttributes, TemplateVar.$DownloadAsLink,
                    session.getSessionConfigMutable().isDocumentEmailDownload());

            // Bei den externen Vorgängen gibt es zwei verschiedene
            // Zustellpfade für Passwörter
            // 1. Mobilnummer, dann SMS-Versand
            // 2. Kein Mobil, dann muss Berater Passwort mündlich mitteilen
            putIfAbsent(mailTextAttributes, TemplateVar.$PasswortMuendlich, session
                    .getSessionConfigMutable().getMuendlicheTANUebermittlung() != null ? session
                    .getSessionConfigMutable().getMuendlicheTANUebermittlung() : false);

            // A null oral-TAN setting was mapped to false just above so the template always
            // receives a Boolean.
            putIfAbsent(mailTextAttributes, TemplateVar.$ExternLoginRequired, session.getSessionConfigMutable().isExternLoginRequired());
        }
        // Locale and message source are written with put, not putIfAbsent, so they replace any
        // $Locale the caller had set; later salutation and date lookups rely on this key.
        mailTextAttributes.put(TemplateVar.$Locale.name(), locale);
        mailTextAttributes.put(TemplateVar.$MessageSource.name(), messageSource);
    }

    /**
     * Chooses styles in this order: the berater's own customizing, then the customer styles
     * configured for the session, then the styles of the currently authenticated user.
     */
    private String getUserStyles(Session session, User berater) {
        if (berater != null && StringUtils.isNotBlank(berater.getCustomizing())) {
            return berater.getCustomizing();
        }

        if (StringUtils.isNotBlank(getBaseservice().getCustomerStyles(session).getStyle())) {
            return getBaseservice().getCustomerStyles(session).getStyle();
        }

        return SecurityInfo.getStylesOfCurrentUser();
    }

    /**
     * Attribute mit Standard-Werten belegen
     */
    protected void addMailProperties(Map<String, Object> data) {
        // Fills only defaults that do not depend on a session; render calls this on its private
        // copy of the attributes, so keys already set by the session overload or by the caller are
        // kept.
        Locale locale = (Locale)data.get(TemplateVar.$Locale.name());
        if (locale == null) {
            locale = getLocale();
        }
        String note = (String)data.get(TemplateVar.$TextNote.name());
        // The berater salutation is built before $TextSalutation, and both read $KundeName,
        // $BeraterName and $Locale from the same map.
        putIfAbsent(data, TemplateVar.$TextSalutationBerater, getSalutationBerater(data));
        putIfAbsent(data, TemplateVar.$TextSalutation, getSalutation(data));
        SimpleDateFormat dateFormat = new SimpleDateFormat(messageSource.getMessage(
                "mailtemplates.dateformat", locale));
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(messageSource.getMessage(
                "mailtemplates.datetimeformat", locale));
        dateFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
        // Without earlier session values, $Date and $DateTime show the moment of rendering in the
        // berater time zone.
        putIfAbsent(data, TemplateVar.$Date, dateFormat.format(new Date()));
        putIfAbsent(data, TemplateVar.$DateTime, dateTimeFormat.format(new Date()));
        putIfAbsent(data, TemplateVar.$Imprint, getImprint(locale));
        // These Boolean defaults let templates test the flags even when no session was available
        // to set them.
        putIfAbsent(data, TemplateVar.$BeraterHasEMail, true);
        putIfAbsent(data, TemplateVar.$ZipAttachments, true);
        putIfAbsent(data, TemplateVar.$ExternLoginRequired, true);
        putIfAbsent(data, TemplateVar.$PasswortMuendlich, false);

        // The header image is chosen by the provider from the localized "mt.header.image" message.
        String textHeader = messageSource.getMessage("mt.header.image", locale);
        putIfAbsent(data, TemplateVar.$MailHeaderImage,
                mailHeaderImageProvider.provide(textHeader));
    }

    /**
     * When the session's zip encryption filter matches the recipient, $ZipAttachments is false;
     * otherwise it takes the configured mail.zip value. Like the other setters, it never
     * overwrites a value that is already present.
     */
    public void setZipAttachments(Session session, String recipient,
                                  Map<String, Object> mailTextAttributes) {
        boolean filterHit = MailingEngine.isFilterHit(session.getSessionConfigMutable().getZipAttachmentEncryptionFilter(), StringUtils.isNotBlank(recipient) ? recipient : "");
        if (filterHit) {
            putIfAbsent(mailTextAttributes, TemplateVar.$ZipAttachments, false);
        } else {
           putIfAbsent(mailTextAttributes, TemplateVar.$ZipAttachments, this.zipattachments);
        }
    }

    /**
     * Text erzeugen
     */
    protected String render(Template template, String encoding, Map<String, Object> properties, boolean useCSS) {
        StringWriter writer = new StringWriter();
        try {
            // Works on a copy, so the caller's map does not receive the defaults added below; a
            // null map is treated as empty.
            Map<String, Object> data = new HashMap<>();
            if (properties != null) {
                data.putAll(properties);
            }
            // The template locale comes from $Locale when present, otherwise from the current
            // request or the JVM default.
            Locale locale = (Locale)data.get(TemplateVar.$Locale.name());
            if (locale == null) {
                locale = getLocale();
            }
            addMailProperties(data);
            Environment env = template.createProcessingEnvironment(data, writer);
            // The environment locale controls how the template formats numbers and dates and which
            // locale-dependent built-ins it uses.
            env.setLocale(locale);
            env.setOutputEncoding(encoding);
            env.process();
            // Only bodies (useCSS true) are passed through the CSS variable processor, together
            // with $UserStyles; subjects and SMS texts are returned unchanged.
            return useCSS?inSignCssVariablesProcessor.parseCssForMail(writer.toString(), (String)data.get(TemplateVar.$UserStyles.name())):writer.toString();
        } catch (IOException | TemplateException e) {
            // Template and IO errors are logged and rethrown unchecked, so callers get no partial
            // text.
            Log.jlog.error(e);
            throw new RuntimeException("Fehler beim Generieren des Textes", e);
        }
    }

    /** Name in der Anrede überschreiben statt berater name */
    public String getSalutation(Map<String, Object> mailTextAttributes, String displayName) {
        // The display name only fills $KundeName when it is still empty; a customer name already
        // in the map takes precedence.
        if (displayName != null) {
            putIfAbsent(mailTextAttributes, TemplateVar.$KundeName,
                    IOUtil.cleanVorgangsname(displayName));
        }
        return getSalutation(mailTextAttributes);
    }

    /**
     * A password mail is needed unless SMS sending is enabled and an SMS recipient exists; for
     * example, with SMS enabled and recipient "nein", this returns true.
     */
    public boolean isSendPasswordMail(Session session, JSONSendDocuments input) {
        return !session.getSessionConfigMutable().isSmsVersandEnabled() || !hasSmsRecipient(input);
    }

    public boolean isSendPasswordMail(Session session, JSONStartExtern input) {
        return !session.getSessionConfigMutable().isSmsVersandEnabled() || !hasSmsRecipient(input);
    }

    public boolean hasSmsRecipient(JSONSendDocuments input) {
        String strSmsRecipient = input.getRecipientsms();
        return hasSmsRecipient(strSmsRecipient);
    }

    public boolean hasSmsRecipient(JSONStartExtern input) {
        String strSmsRecipient = input.getRecipientsms();
        return hasSmsRecipient(strSmsRecipient);
    }

    // "nein" als Empfänger bedeutet: kein SMS-Empfänger
    protected boolean hasSmsRecipient(String strSmsRecipient) {
        return StringUtils.isNotBlank(strSmsRecipient) && strSmsRecipient.equalsIgnoreCase("nein") == false;
    }

    protected String getSalutation(Map<String, Object> mailTextAttributes) {
        // Builds the localized salutation by substituting the customer name for $KundeName. If the
        // message were "Hello $KundeName," and the name is empty, "$KundeName:" is removed first,
        // then "$KundeName" becomes "", and " ," collapses to ",", which gives "Hello,".
        String kunde = (String)mailTextAttributes.get(TemplateVar.$KundeName.name());
        if (kunde == null) {
            kunde = "";
        }
        Locale locale = (Locale)mailTextAttributes.get(TemplateVar.$Locale.name());
        if (locale == null) {
            locale = getLocale();
        }
        String salutation = messageSource.getMessage("mailtemplate.salutation", locale);
        if (kunde.equals("")) {
            salutation = salutation.replace(TemplateVar.$KundeName.name() + ":", kunde);
        }
        return salutation.replace(TemplateVar.$KundeName.name(), kunde).replace(" ,", ",");
    }

    /**
     * Uses the same "mailtemplate.salutation" message and the same $KundeName placeholder as
     * getSalutation, but fills it with $BeraterName, following the same empty-name clean-up.
     */
    protected String getSalutationBerater(Map<String, Object> mailTextAttributes) {
        String berater = (String)mailTextAttributes.get(TemplateVar.$BeraterName.name());
        if (berater == null) {
            berater = "";
        }
        Locale locale = (Locale)mailTextAttributes.get(TemplateVar.$Locale.name());
        if (locale == null) {
            locale = getLocale();
        }
        String salutation = messageSource.getMessage("mailtemplate.salutation", locale);
        if (berater.equals("")) {
            salutation = salutation.replace(TemplateVar.$KundeName.name() + ":", berater);
        }
        return salutation.replace(TemplateVar.$KundeName.name(), berater).replace(" ,", ",");
    }

    /**
     * The locale is passed to FreeMarker, which by default looks for locale-specific variants of
     * the name before the plain file; a null locale falls back to getLocale.
     */
    public Template getTemplateFromFile(String templatename, Locale locale) {
        if (locale == null) {
            locale = getLocale();
        }
        try {
            Template template = templateConfig.getTemplate(templatename, locale, "UTF-8");
            return template;
        } catch (IOException e) {
            Log.jlog.error(e);
            throw new RuntimeException("Fehler beim Laden des Templates", e);
        }
    }

    /**
     * Every string template gets the name "custom" and shares the file templates' configuration,
     * including the class resolver restrictions.
     */
    protected Template templateFromString(String templatesource) {
        try {
            Template template = new Template("custom", new StringReader(templatesource),
                    templateConfig);
            return template;
        } catch (IOException e) {
            Log.jlog.error(e);
            throw new RuntimeException("Fehler beim Laden des Templates", e);
        }
    }

    /**
     * A key mapped to null counts as absent and is replaced; any non-null value, including false
     * or "", is kept.
     */
    protected void putIfAbsent(Map<String, Object> data, TemplateVar key, Object value) {
        if (data.get(key.name()) == null) {
            data.put(key.name(), value);
        }
    }

    protected Locale getLocale() {
        // Outside a request thread there is no current request, so the JVM default locale is used.
        HttpServletRequest req = RequestService.getCurrentHttpRequest();
        locale = req != null ? messageSource.getClientLocale(req) : Locale.getDefault();
        return locale;
    }

    protected String renderBody(MailTemplates t, Map<String, Object> mailTextAttributes) {
        Locale locale = (Locale)mailTextAttributes.get(TemplateVar.$Locale.name());
        // The file name comes from the enum name: TEMPLATE_EXTERN_PASS is lowercased to
        // "template_extern_pass", "template_" is removed, and the result loads
        // "/email/body/extern_pass.ftl".
        return render(
                getTemplateFromFile(
                        "/email/body/"
                                + t.name().toLowerCase().replaceAll("template_", "") + ".ftl",
                        locale), mailTextAttributes, true);
    }

    protected String renderBody(String text, Map<String, Object> mailTextAttributes) {
        return render(templateFromString(text), mailTextAttributes, true);
    }

    protected String renderSubjectDirect(MailTemplates t, String text,
                                         Map<String, Object> mailTextAttributes) {
        Locale locale = (Locale)mailTextAttributes.get(TemplateVar.$Locale.name());
        // Ids whose name contains "_PASS" get the localized password prefix in front of the
        // subject; for TEMPLATE_ABSCHLIESSEN_PASS without text, the subject comes from
        // "mt.subject.pass.prefix" plus "mt.subject.abschliessen_pass".
        String passwordPrefix = t.name().contains("_PASS") ? messageSource.getMessage(
                "mt.subject.pass.prefix", locale) : "";
        String message = StringUtils.isNotBlank(text) ? text : messageSource.getMessage(
                "mt.subject." + t.name().toLowerCase().replaceAll("template_", ""), locale);
        // The subject is itself parsed as a template, so placeholders in custom or message-source
        // subjects are filled from the attributes.
        return render(templateFromString(passwordPrefix + message), mailTextAttributes, false);
    }

    protected String renderSubject(String subject, Map<String, Object> mailTextAttributes) {
        return render(templateFromString(subject), mailTextAttributes, false);
    }

    public String renderSMS(SMSTemplates t, Map<String, Object> mailTextAttributes) {
        // The message key is "mt.content_" plus the stripped enum name, for example
        // "mt.content_sms_link" for TEMPLATE_SMS_LINK; the text is looked up in the request or
        // default locale, not the map's $Locale.
        return render(
                templateFromString(messageSource.getMessage(
                        "mt.content_" + t.name().toLowerCase().replaceAll("template_", ""),
                        getLocale())), mailTextAttributes, false);
    }

    public String renderSMS(String smsText, Map<String, Object> mailTextAttributes) {
        return render(templateFromString(smsText), mailTextAttributes, false);
    }

    public String renderBody(MailTemplates templateID, Map<String, Object> mailTextAttributes,
                             MailData mailData) {
        // Without MailData the built-in file template is used. Otherwise the custom text for the
        // matching template id wins if it is not blank, and the "_PASS" check comes last, so
        // TEMPLATE_AUSHAENDIGEN_VVG_PASS, which fails the exact id comparisons, uses the password
        // text.
        if (mailData == null) {
            return renderBody(templateID, mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_EXTERN == templateID
                && StringUtils.isNotBlank(mailData.getText_extern())) {
            return renderBody(mailData.getText_extern(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE == templateID
                && StringUtils.isNotBlank(mailData.getText_fertig())) {
            return renderBody(mailData.getText_fertig(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG == templateID
                && StringUtils.isNotBlank(mailData.getText_mustberead())) {
            return renderBody(mailData.getText_mustberead(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_AUSHAENDIGEN == templateID
                && StringUtils.isNotBlank(mailData.getText_orignalunterlagen())) {
            return renderBody(mailData.getText_orignalunterlagen(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_ABSCHLIESSEN == templateID
                && StringUtils.isNotBlank(mailData.getText_abgeschlossen())) {
            return renderBody(mailData.getText_abgeschlossen(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_EXTERN_ERINNERUNG_KUNDE == templateID
                && StringUtils.isNotBlank(mailData.getText_erinnerung())) {
            return renderBody(mailData.getText_erinnerung(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_ZURUECKHOLEN == templateID
                && StringUtils.isNotBlank(mailData.getText_zurueckholen())) {
            return renderBody(mailData.getText_zurueckholen(), mailTextAttributes);
        }
        if (templateID.name().contains("_PASS")
                && StringUtils.isNotBlank(mailData.getText_passwort())) {
            return renderBody(mailData.getText_passwort(), mailTextAttributes);
        }
        return renderBody(templateID, mailTextAttributes);
    }

    public String renderSubject(MailTemplates templateID, Map<String, Object> mailTextAttributes,
                                MailData mailData, String text) {
        // Follows the same precedence as the MailData body selection, using the subject fields;
        // after those, a non-blank text argument replaces the message-source subject but still
        // gets the password prefix.
        if (mailData == null) {
            return renderSubjectDirect(templateID, null, mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_EXTERN == templateID
                && StringUtils.isNotBlank(mailData.getSubject_extern())) {
            return renderSubject(mailData.getSubject_extern(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE == templateID
                && StringUtils.isNotBlank(mailData.getSubject_fertig())) {
            return renderSubject(mailData.getSubject_fertig(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_AUSHAENDIGEN_VVG == templateID
                && StringUtils.isNotBlank(mailData.getSubject_mustberead())) {
            return renderSubject(mailData.getSubject_mustberead(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_AUSHAENDIGEN == templateID
                && StringUtils.isNotBlank(mailData.getSubject_orignalunterlagen())) {
            return renderSubject(mailData.getSubject_orignalunterlagen(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_ABSCHLIESSEN == templateID
                && StringUtils.isNotBlank(mailData.getSubject_abgeschlossen())) {
            return renderSubject(mailData.getSubject_abgeschlossen(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_EXTERN_ERINNERUNG_KUNDE == templateID
                && StringUtils.isNotBlank(mailData.getSubject_erinnerung())) {
            return renderSubject(mailData.getSubject_erinnerung(), mailTextAttributes);
        }
        if (MailTemplates.TEMPLATE_ZURUECKHOLEN == templateID
                && StringUtils.isNotBlank(mailData.getSubject_zurueckholen())) {
            return renderBody(mailData.getSubject_zurueckholen(), mailTextAttributes);
        }
        if (templateID.name().contains("_PASS")
                && StringUtils.isNotBlank(mailData.getSubject_passwort())) {
            return renderSubject(mailData.getSubject_passwort(), mailTextAttributes);
        }
        if (StringUtils.isNotBlank(text)) {
            return renderSubjectDirect(templateID, text, mailTextAttributes);
        }
        return renderSubjectDirect(templateID, null, mailTextAttributes);
    }

    public String renderSubject(MailTemplates templateID, String optionalTemplate,
                                Map<String, Object> mailTextAttributes) {
        // A non-blank caller template overrides the id-based default.
        if (StringUtils.isNotBlank(optionalTemplate)) {
            return renderSubject(optionalTemplate, mailTextAttributes);
        } else {
            return renderSubjectDirect(templateID, null, mailTextAttributes);
        }
    }

    public String renderBody(MailTemplates templateID, String optionalTemplate,
                             Map<String, Object> mailTextAttributes) {
        // A non-blank caller body template overrides the id-based template file.
        if (StringUtils.isNotBlank(optionalTemplate)) {
            return renderBody(optionalTemplate, mailTextAttributes);
        } else {
            return renderBody(templateID, mailTextAttributes);
        }
    }

    public String getImprint(Locale locale) {
        // A non-blank localized "mt.imprint" message takes precedence over the configured
        // property.
        String guiProp = messageSource.getMessage("mt.imprint", locale);

        if (StringUtils.isNotBlank(guiProp)) {
            return guiProp;
        }

        return imprint;
    }

    /**
     * Each constant selects an SMS text through its "mt.content_" message key.
     */
    public enum SMSTemplates {
        TEMPLATE_SMS_LINK, TEMPLATE_SMS_FOTO_LINK, TEMPLATE_SMS_MTAN, TEMPLATE_SMS_PASS, TEMPLATE_SMS_AUSHAENDIGEN_VVG, TEMPLATE_SMS_AUSHAENDIGEN
    }

    /**
     * Each constant selects a body file and a subject message key through its name with
     * "template_" removed; names containing "_PASS" also select the password prefix and the
     * MailData password texts.
     */
    public enum MailTemplates {
        TEMPLATE_EXTERN, TEMPLATE_EXTERN_AUSHAENDIGEN_VVG,
        TEMPLATE_EXTERN_PASS, TEMPLATE_EXTERN_ERINNERUNG_KUNDE, TEMPLATE_EXTERN_ERINNERUNG_BERATER,
        TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE, TEMPLATE_EXTERN_ABSCHLIESSEN_BERATER,
        TEMPLATE_EXTERN_ABSCHLIESSEN_BERATER_PASS, TEMPLATE_EXTERN_ABBRECHEN_BERATER,
        TEMPLATE_EXTERN_ABSCHLIESSEN_KUNDE_PASS,
        TEMPLATE_ERINNERUNG_BERATER, TEMPLATE_ZURUECKHOLEN, TEMPLATE_AUSHAENDIGEN_VVG, TEMPLATE_AUSHAENDIGEN_VVG_PASS,
        TEMPLATE_AUSHAENDIGEN, TEMPLATE_AUSHAENDIGEN_PASS, TEMPLATE_ABSCHLIESSEN,
        TEMPLATE_ABSCHLIESSEN_PASS, TEMPLATE_APPLOS, TEMPLATE_APPLOS_BERATER, TEMPLATE_APPLOS_FOTO,
        TEMPLATE_APPLOS_FOTO_BERATER, TEMPLATE_QES_START,
        TEMPLATE_BACKGROUNDHANDOUT,
        TEMPLATE_LOSTPASSWORD;
    }

    /**
     * getUserStyles reads customer styles through this accessor.
     */
    public InSignBaseService getBaseservice() {
        return baseservice;
    }

}
