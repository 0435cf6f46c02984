/*
 * Exposes two secured JSON/XML endpoints for mobile-TAN signing. `sendmtan` picks a recipient
 * number, asks the MTAN store to create and keep a code tied to session, document and signature
 * field, renders the SMS template with that code and hands it to the SMS sender. `signwithmtan`
 * looks the code up, checks it against the session, document and field, consumes it, and embeds a
 * rendered text image as the signature through the sign engine. The date format used in that image
 * is built at startup and rebuilt whenever properties reload. Exceptions from both endpoints go to
 * the base service's handler.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.callback.SignatureCreatedCallback;
import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.MTANStore;
import de.is2.sign.service.model.accessor.SignatureAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.mtan.MTAN;
import de.is2.sign.service.model.mtan.MtanExpiredException;
import de.is2.sign.service.model.mtan.MtanNotFoundException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSendMtan;
import de.is2.sign.service.rest.json.JSONSendMtanResult;
import de.is2.sign.service.rest.json.JSONSignWithMtan;
import de.is2.sign.service.rest.json.JSONSignatureResult;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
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

@Controller
public class InSignMTANService implements PropertyReloadingWatcher {

    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("mtanStore")
    private MTANStore mtanstore;

    @Autowired
    @Qualifier("smsSender")
    private ISMSSender smsSender;

    @Autowired
    @Qualifier("inSignProcessService")
    private InSignProcessService processservice;

    @Autowired
    @Qualifier("signEngine")
    protected ISignEngine signengine;

    @Autowired
    @Qualifier("signatureAccessor")
    private SignatureAccessor signatureAccessor;

    @Autowired
    @Qualifier("documentParser")
    private DocumentParser documentParser;

    @Autowired
    @Qualifier("signature2Image")
    private Signature2Image signature2Image;


    @Autowired
    private MailTemplate mailTemplate;

    /**
     * Pattern for the send and receipt timestamps drawn into the signature image; when it is null,
     * `initDateFormat` falls back to day.month.year with seconds.
     */
    @Value("${mtan.signature.dateformat}")
    private String mtanSignatureDateFormat;

    /**
     * Vertical placement of the two text lines in the image: "center", "top" or "bottom", trimmed
     * and case-insensitive; null is replaced by "center" on first use.
     */
    @Value("${mtan.signature.position}")
    private String mtanSignaturePosition;

    @Value("${berater.timezone}")
    private String beraterTimezone;

    /**
     * Shared template built by `initDateFormat`; `createMTANBitmap` formats only with a clone,
     * because `SimpleDateFormat` keeps mutable state between calls.
     */
    private DateFormat dateFormat;


    @Autowired
    @Qualifier("signatureCreatedCallback")
    private SignatureCreatedCallback signatureCreatedCallback;

    @Autowired
    private IS2MessageSource messageSource;


    /**
     * Runs after injection and again from `propertiesRealoded`, so a reload replaces the formatter
     * with one built from the current pattern and time zone.
     */
    @PostConstruct
    public void initDateFormat() {
        final String datePattern;
        if (mtanSignatureDateFormat != null) {
            datePattern = mtanSignatureDateFormat;
        } else {
            datePattern = "dd.MM.yyyy HH:mm:ss";
        }
        dateFormat = new SimpleDateFormat(datePattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
    }


    @DocumentedType(value = "Mobile TAN per SMS verschicken. Die Zielrufnummer muss im Configure-Aufruf übergeben worden sein.")
    @ResponseBody
    @RequestMapping(value = "/sendmtan", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("CONTENT_OWNER")
    public JSONResult sendmtan(@RequestParam("sessionid") final Session session, @RequestBody final JSONSendMtan data,
            final HttpServletRequest req) throws Exception {

        // Throws before any validation when MTAN is off for the session; the exception then
        // reaches `handleExceptions`.
        checkMtanEnabled(session, req);

        JSONSendMtanResult ret = getBaseservice().validate(data, JSONSendMtanResult.class);
        if (ret.getError() != 0) {
            return ret;

        }
        final String recipient;

        // The recipient is chosen in a fixed order: a number sent in the request when dynamic
        // recipients are enabled, then the session-configured number for non-external sessions,
        // then the external user's number when MTAN for externals is on. If none applies, error 5
        // is returned.
        if (session.getSessionConfigImmutable().isMtanRecipientDynamicEnabled()
                && StringUtils.isNotBlank(data.getRecipientsms())) { // Empfänger angegeben
            recipient = data.getRecipientsms();
            //recipient der Session-Config ist gesetzt und Session gehört nicht einem extern!
        } else if (StringUtils.isNotBlank(session.getSessionConfigMutable().getMtanRecipient()) && false == session.isExtern()) {
            recipient = session.getSessionConfigMutable().getMtanRecipient();
            // Externer Benutzer mit aktiver MTAN-Konfiguration für Externe
        } else if (session.isExtern() && baseservice.getMtanforExtern(session)) {
            recipient = baseservice.getExternuser(session).getRecipientsms();
        } else {
            ret.setMessage(getBaseservice().getIs2MessageSource().getMessage("error.mtan.sms.norecipient", req));
            ret.setError(5);
            return ret;
        }

        /* Test-Empfänger "000" (nur im Dev-Modus) und "+7007": keine SMS versenden */
        final boolean skipsend;
        // `&&` binds tighter than `||`, so "000" skips sending only in dev mode, while "+7007"
        // skips it in every mode.
        if (session.getSessionConfigImmutable().isDevMode() && recipient.equalsIgnoreCase("000") || recipient.equalsIgnoreCase("+7007")) {
            skipsend = true;
        } else {
            skipsend = false;
        }

        // The code is created and stored before any sending, so it exists in the store even if the
        // SMS later fails; its validity end goes back to the caller.
        final MTAN mtan = mtanstore.createAndStoreUniqueMTAN(session.getId(), data.getSignatureid(),
                data.getDocid(), new Date(), recipient);

        ret.setValiduntil(mtan.getValidUntil());


        final Map<String,Object> mailTextAttributes = new HashMap<>();
        // The template receives the code under the `$Password` variable, alongside the mail
        // properties for this session and request.
        mailTextAttributes.put(TemplateVar.$Password.name(), mtan.getCode());
        this.mailTemplate.addMailProperties(mailTextAttributes, session, req);
        String text = this.mailTemplate.renderSMS(MailTemplate.SMSTemplates.TEMPLATE_SMS_MTAN, mailTextAttributes);
        if(skipsend == false) {
          try {
            ISMSSender sender = getSmsSender();
            sender.sendSMS(text, recipient);
          }catch (SmsSendingException e) {
            throw e;
          }catch (Exception e) {
            Log.jlog.warn("Fehler beim Versenden der MTAN-SMS. ",e);
            throw new Exception(getMessage("error.mtan.sms", req), e);
          }
        }else{
          // With test recipients the code is only written to the debug log, so it can still be
          // entered without an SMS.
          Log.jlog.debug("mtan für Signatur erzeugt: "+ mtan.getCode());
        }
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    @DocumentedType(value = "MTAN prüfen und in Dokument einbetten.")
    @ResponseBody
    @RequestMapping(value = "/signwithmtan", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("CONTENT_OWNER")
    public JSONSignatureResult signwithmtan(@RequestParam("sessionid") final Session session, @RequestBody final JSONSignWithMtan data,
            final HttpServletRequest request) throws Exception {

        checkMtanEnabled(session, request);

        JSONSignatureResult ret = getBaseservice().validate(data, JSONSignatureResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        final String code = data.getMtan();
        final MTAN mtan;
        try {
            // The lookup tells apart an unknown code (error 2) from an expired one (error 3).
            mtan = mtanstore.getMTAN(code);
        } catch (final MtanNotFoundException e) {
            Log.jlog.debug("MTAN für Code " + code + " nicht vorhanden.", e);
            ret.setMessage(getMessage("error.mtan.notfound", request));
            ret.setError(2);
            return ret;
        } catch (final MtanExpiredException e) {
            Log.jlog.debug("MTAN für Code " + code + " abgelaufen.", e);
            ret.setMessage(getMessage("error.mtan.expired", request));
            ret.setError(3);
            return ret;
        }

        // The checks then run in order: session (4), document still present (5), document matches
        // the request (6), field matches (7). The first mismatch returns its error and leaves the
        // code in the store.
        if (!session.getId().equals(mtan.getSessionID())) {
            Log.jlog.debug("Falsche Session für MTAN!");
            ret.setMessage(getMessage("error.mtan.wrongsession", request));
            ret.setError(4);
            return ret;
        }

        if (session.getDocument(mtan.getDocID()) == null) {
            Log.jlog.debug("Dokument nicht mehr vorhanden!");
            ret.setMessage(getMessage("error.mtan.docdeleted", request));
            ret.setError(5);
            return ret;
        }
        if (!mtan.getDocID().equals(data.getDocid())) {
            Log.jlog.debug("Falsches Dokument für MTAN!");
            ret.setMessage(getMessage("error.mtan.wrongdoc", request));
            ret.setError(6);
            return ret;
        }

        if (!mtan.getFieldid().equals(data.getSignatureid())) {
            Log.jlog.debug("Falsches Signaturfeld für MTAN!");
            ret.setMessage(getMessage("error.mtan.wrongfield", request));
            ret.setError(7);
            return ret;
        }

        // The code is removed only after every check has passed and before any signing work, so it
        // cannot be used twice even if signing later throws.
        mtanstore.removeMTAN(code);

        final Document doc = session.getDocument(mtan.getDocID());
        final String id = mtan.getFieldid();

        final SignatureData signature = doc.getSignature(id);
        final SignatureConfig signatureConfig = doc.getSignatureConfig(id);

        String signatureId;

        // A new signature is built only when the field has none or an empty one. Otherwise the
        // existing signature's id is returned, although the code has already been consumed.
        if (signature == null || signature.isEmpty()) {

            final SignatureData signdata = signatureAccessor.createModelSignature(doc, new JSONAnnotation(), id, signature, signatureConfig);
            signatureAccessor.copyFromConfig(signatureConfig, signdata);
            signatureAccessor.fillSignData(request, session, doc, signdata);

            final PagePosition position;

            // Position zuerst aus der SignatureConfig, sonst aus der Signatur.
            if (signatureConfig != null) {
                position = signatureConfig.getPosition();
            } else if (signature != null) {
                position = signature.getPosition();
            } else {
                position = new PagePosition();
            }

            final double pageaspect = getDocumentParser().getPageAspectRatio(doc, position.getPage());
            // Pixel size of the image from the relative field size. For example W 0.2 gives
            // 0.2·5·1000 = 1000 px; H 0.05 with a page aspect ratio of 0.7071 gives
            // 0.05·5/0.7071·1000 ≈ 354 px.
            final double w = position.getW() * 5 * 1000;
            final double h = position.getH() * 5 * 1 / pageaspect * 1000;

            final Locale locale = messageSource.getClientLocale(request);
            final BufferedImage bi = createMTANBitmap(mtan, w, h, locale);

            // The image is stored on the signature data as an encoded string before the signature
            // is added to the document.
            signdata.setSignatureBitmap(signature2Image.encodeToString(bi));

            if (signature == null) {
                // Wenn es die Signatur noch nicht gab, hinzufügen
                doc.getSignatureMap().add(signdata);
            }

            session.touch(true);

            String datenschutzErklaerung = null;
            if (session.getSessionConfigMutable().getGdprPopupActive()) {
                // The consent text is always loaded in the German locale, whatever the client
                // locale; it is only passed when the session's GDPR popup is active.
                datenschutzErklaerung = baseservice.getIs2MessageSource().getMessage("dsgvo.einwilligung.text", new Locale("de"));
            }

            getSignengine().addSignature(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, signdata,
                    session.getTransaktionsnummer(),
                    session.getSessionConfigMutable().isShowHiddenSignatures(), true, session.getSessionConfigMutable().getSignTimestampFormat(), datenschutzErklaerung);


            // The callback runs before `clean()`, so it still sees the full signature data.
            signatureCreatedCallback.doSignatureCallback(session, signdata, request);

            signdata.clean(); // Nicht mehr benötigte Daten löschen.

            signatureId = signdata.getId();

        }else { // signatur existiert

            signatureId = signature.getId(); // wenn vorher eine Signature existierte, dann wird deren ID returnt.
        }
        ret.setSignatureid(signatureId);
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    /**
     * Draws two text lines on a transparent ARGB image of `w` × `h` pixels: code and send time,
     * then receipt time and phone number. The font is first sized so that both lines fill the
     * height, then shrunk if either line is too wide. `w` and `h` are cut to ints, so a value
     * below 1 gives a zero dimension, which `BufferedImage` rejects.
     */
    public BufferedImage createMTANBitmap(final MTAN mtan, final double w, final double h, final Locale locale) {

        final BufferedImage bi = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = bi.createGraphics();
        // Alpha 0 makes the cleared background fully transparent, so only the text covers the
        // document.
        g2d.setBackground(new Color(255, 255, 255, 0));
        g2d.clearRect(0, 0, bi.getWidth(), bi.getHeight());

        g2d.setColor(new Color(0, 0, 0, 255));

        // Each call formats with its own clone, so concurrent requests never share the formatter's
        // state.
        final DateFormat localDateFormat = (DateFormat) dateFormat.clone();
        final StringBuilder signatureMessage1 = new StringBuilder();
        signatureMessage1.append(String.format(messageSource.getMessage("mtan.message.code", locale), mtan.getCode()));
        // Each message key is a format pattern with one placeholder; the two parts of each line
        // are joined with no separator.
        signatureMessage1.append(String.format(messageSource.getMessage("mtan.message.versandt", locale), localDateFormat.format(mtan.getDateSent())));

        final StringBuilder signatureMessage2 = new StringBuilder();
        signatureMessage2.append(String.format(messageSource.getMessage("mtan.message.eingang", locale), localDateFormat.format(mtan.getDateUsed())));
        signatureMessage2.append(String.format(messageSource.getMessage("mtan.message.tele", locale), mtan.getRecipient()));

        Font f = Font.decode("Helvetica-10").deriveFont(Font.BOLD);
        g2d.setFont(f);
        FontMetrics fm = g2d.getFontMetrics();

        // Scaling the 10-point height so two lines fill the image height. For example, with a
        // 10-point height of 13 px and h = 200, scaleY ≈ 7.69 and the size becomes about 76.9
        // points.
        final double scaleY = h / (fm.getHeight() * 2);
        double fontSize = 10 * scaleY;

        f = f.deriveFont((float) fontSize);
        g2d.setFont(f);

        fm = g2d.getFontMetrics();

        final double width1 = fm.stringWidth(signatureMessage1.toString());
        final double width2 = fm.stringWidth(signatureMessage2.toString());

        final double scaleX1 = w / width1;
        final double scaleX2 = w / width2;

        // The narrower of the two width ratios decides the size. A factor below 1 shrinks the font
        // so the longer line fits in `w`; a factor of 1 or more changes nothing, so text is never
        // enlarged past the height-based size.
        double scaleX = Math.min(scaleX1, scaleX2);
        if (scaleX < 1) {
            fontSize *= scaleX;
            f = f.deriveFont((float) fontSize);
            g2d.setFont(f);
            fm = g2d.getFontMetrics();
        }

        // Line height at the final font size, used as the baseline spacing in every placement.
        final int boxheight = fm.getHeight();

        // Assigning the field makes the default stick for later calls until properties reload.
        if (mtanSignaturePosition == null) {
            mtanSignaturePosition = "center";
        }

        if (mtanSignaturePosition.trim().equalsIgnoreCase("center")) {

            // Coordinates are baselines. In "center" the first baseline sits at mid-height, the
            // second one line lower. "top" starts one line below the top edge, and "bottom" puts
            // the second baseline on the bottom edge. Any other value draws no text, so the image
            // stays transparent.
            g2d.drawString(signatureMessage1.toString(), 0, (int) h / 2);
            g2d.drawString(signatureMessage2.toString(), 0, (int) h / 2 + boxheight);

        } else if (mtanSignaturePosition.trim().equalsIgnoreCase("top")) {

            g2d.drawString(signatureMessage1.toString(), 0, boxheight);
            g2d.drawString(signatureMessage2.toString(), 0, boxheight * 2);

        } else if (mtanSignaturePosition.trim().equalsIgnoreCase("bottom")) {

            g2d.drawString(signatureMessage1.toString(), 0, (int) h - boxheight);
            g2d.drawString(signatureMessage2.toString(), 0, (int) h);

        }

        g2d.dispose();
        bi.flush();
        return bi;

    }

    /**
     * Catches exceptions from both endpoints here, including the disabled-MTAN and SMS failures,
     * and lets the base service write the response.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(final HttpServletRequest request, final HttpServletResponse response, final Exception exp) throws Exception {
        getBaseservice().handleExceptions(request, response, exp);
    }

    protected void checkMtanEnabled(final Session session, final HttpServletRequest request) throws Exception {
        if (false == isMTANEnabled(session)) {
            throw new Exception(getMessage("error.mtan.disabled", request));
        }
    }

    protected boolean isMTANEnabled(final Session session) {
        return InSignConfigurationHelper.isMtanEnabled(session);
    }

    private String getMessage(final String messageId, final HttpServletRequest request) {
        return getBaseservice().getIs2MessageSource().getMessage(messageId, request);
    }

    /**
     * Reload hook: rebuilds the formatter from the current pattern and time zone.
     * `mtanSignaturePosition` is not reset here.
     */
    @Override
    public void propertiesRealoded() {
        initDateFormat();
    }

    public void setUserAccessor(final UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setBaseservice(final InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setMtanstore(final MTANStore mtanstore) {
        this.mtanstore = mtanstore;
    }

    public MTANStore getMtanstore() {
        return mtanstore;
    }

    public ISMSSender getSmsSender() {
        return smsSender;
    }

    public void setSmsSender(final ISMSSender smsSender) {
        this.smsSender = smsSender;
    }

    public void setProcessservice(final InSignProcessService processservice) {
        this.processservice = processservice;
    }

    public InSignProcessService getProcessservice() {
        return processservice;
    }

    public void setSignengine(final ISignEngine signengine) {
        this.signengine = signengine;
    }

    public ISignEngine getSignengine() {
        return signengine;
    }

    public void setSignatureAccessor(final SignatureAccessor signatureAccessor) {
        this.signatureAccessor = signatureAccessor;
    }

    public SignatureAccessor getSignatureAccessor() {
        return signatureAccessor;
    }

    public void setDocumentParser(final DocumentParser documentParser) {
        this.documentParser = documentParser;
    }

    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    public void setSignature2Image(final Signature2Image signature2Image) {
        this.signature2Image = signature2Image;
    }

    public Signature2Image getSignature2Image() {
        return signature2Image;
    }

    public void setMailTemplate(final MailTemplate mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    public MailTemplate getMailTemplate() {
        return mailTemplate;
    }

    public void setSignatureCreatedCallback(final SignatureCreatedCallback signatureCreatedCallback) {
        this.signatureCreatedCallback = signatureCreatedCallback;
    }

    public SignatureCreatedCallback getSignatureCreatedCallback() {
        return signatureCreatedCallback;
    }

    public void setMessageSource(final IS2MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public IS2MessageSource getMessageSource() {
        return messageSource;
    }
}
