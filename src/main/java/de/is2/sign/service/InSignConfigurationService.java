/*
 * Spring MVC controller under /configure that creates signing sessions from a JSON or XML request,
 * takes document uploads into them, and ends, cancels, resets or redirects them.
 * configuredocuments builds a Session and fills its mutable config from request values or property
 * defaults. It then registers each declared document and its signature fields through
 * configureSingleDocument, whose inline file content takes the same uploadDokument path as the
 * upload endpoints. Every upload endpoint funnels into upload, which sorts by file extension into
 * single PDF or image documents and archives, auto-configures fields and scans for textual
 * signature tags. Session creation, addAdditionalDocument, cancelSession and sessionabbrechen hold
 * the per-session semaphore from the base service. Delayed cancellation shares cancelSet between
 * sessionabbrechen, its timer task and initialCheck.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.PdfReader;

import de.is2.Version;
import de.is2.insign.fieldparser.InSignSignatureTagsParser;
import de.is2.insign.fieldparser.InSignSignatureTextSearchConverter;
import de.is2.messages.IS2MessageSource;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.engine.ArchiveUnpacker;
import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.FormFieldsAutoConfigure;
import de.is2.sign.engine.IDocumentCreator;
import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.engine.bipro.ReadWriteAbility;
import de.is2.sign.engine.pdf2bmp.PDF2BitmapProvider;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.AccessException;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.InitialSessionConfiguration;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SignatureAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.service.rest.ProcessStepEventIDs;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONChangeOwner;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureDocumentsResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONConfigureSignature;
import de.is2.sign.service.rest.json.JSONGUIPorpertiesList;
import de.is2.sign.service.rest.json.JSONGuiPropertiesResult;
import de.is2.sign.service.rest.json.JSONInitialCheckResult;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSessionResult;
import de.is2.sign.service.rest.json.JSONUploadResult;
import de.is2.sign.service.rest.json.JSONUserID;
import de.is2.sign.service.rest.json.JSONUserInfo;
import de.is2.sign.service.rest.json.WifiDirectInfo;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.IOUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Session konfigurieren.<br>
 * Sind weder Dokumente angegeben noch der Upload aktiviert, so wird die Session nie persistiert.<br>
 * <br>
 * Spring-Properties:<br>
 * session.extern.enabled: Vorgabe für den externen Zugang (kann in der jeweiligen Session überschrieben werden!)<br>
 * Beispiel:
 * 
 * <pre>
 * curl -v -H "Accept: application/json"  --user 1234:{password_from_configuration} -X POST -d @configdocuments.json http://localhost:8080/insign/configure/session
 * </pre>
 * 
 * 
 * Die Json-Datei mit den gewünschten Parametern:
 *
 * <pre>
 * {
 *    "sessiondata": {
 *      "foruser": "tester",
 *      "error": 0,
 *      "message": "OK",
 *      "sessionid": "7fb9b887-afa1-4c8c-8c36-313e6e9aa54c",
 *      "callbackURL": "http://localhost:8090/ExamplePage/index",
 *      "documents": [
 *        {
 *          "id": "id3",
 *          "displayname": "test2",
 *          "mustberead": true
 *        },
 *        {
 *          "id": "id1",
 *          "displayname": "test",
 *          "mustberead": false,
 *          "signatures": [
 *            {
 *              "id": "sig1",
 *              "displayname": "Zeichnungsberechtigter",
 *              "required": true,
 *              "position": {
 *                "page": 1,
 *                "width": 0.3917775024004607,
 *                "offsetx": 0.5112773262062636,
 *                "offsety": 0.04055863808322829,
 *                "height": 0.06930126298655126
 *              }
 *            },
 *            {
 *              "id": "sig2",
 *              "displayname": "Bevollmächtigter",
 *              "required": false,
 *              "position": {
 *                "page": 1,
 *                "width": 0.3917775024004607,
 *                "offsetx": 0.5112773262062636,
 *                "offsety": 0.1408069164265129,
 *                "height": 0.06930126298655126
 *              }
 *            }
 *          ]
 *        },
 *        {
 *          "id": "id2",
 *          "displayname": "test3",
 *          "mustberead": false,
 *          "signatures": [
 *            {
 *              "id": "sig1",
 *              "displayname": "Zeichnungsberechtigter",
 *              "required": true,
 *              "position": {
 *                "page": 1,
 *                "width": 0.3917775024004607,
 *                "offsetx": 0.5112773262062636,
 *                "offsety": 0.04055863808322829,
 *                "height": 0.06930126298655126
 *              }
 *            }
 *          ]
 *        }
 *      ],
 *      "needToAcceeptToSignText": null,
 *      "uploadEnabled": true,
 *      "photoApplosEnabled": null,
 *    }
 *  }
 * </pre>
 *
 * 
 * curl Aufrufe:
 * <p>
 * curl -k -H "Accept: application/json"  --user 1234:{password_from_configuration} --data-binary @request-configuresession.json -H "Content-Type: application/json" -X POST https://localhost:8081/insign/configure/session
 * <p>
 * curl -k -H "Accept: application/json"  --user 1234:{password_from_configuration} --data-binary @request-configuresession.json -H "Content-Type: application/xml" -X POST https://localhost:8081/insign/configure/session
 * <p>
 * curl -k -H "Accept: application/xml"  --user 1234:{password_from_configuration} --data-binary @request-configuresession.json -H "Content-Type: application/json" -X POST https://localhost:8081/insign/configure/session
 * <p>
 * curl -k -H "Accept: application/xml"  --user 1234:{password_from_configuration} --data-binary @request-configuresession.json -H "Content-Type: application/xml" -X POST https://localhost:8081/insign/configure/session
 * <p>
 * curl -k -H 'Accept: application/json'  --user 1234:{password_from_configuration} --data-binary @change-session-owner_request.json -H "Content-Type: application/json"  -X POST https://localhost:8081/insign/configure/changeOwner
 * <p>
 * curl -k -H 'Accept: application/xml'  --user 1234:{password_from_configuration} --data-binary @change-session-owner_request.json -H "Content-Type: application/xml" -X POST https://localhost:8081/insign/configure/changeOwner
 */
@Controller
@RequestMapping("/configure")
@Api(tags = {"session-creation-and-configuration"})
public class InSignConfigurationService {

    // Maps the incoming request to a client type, which createSession stores on each new session.
    @Autowired
    @Qualifier("clientTypeRequestMapper")
    protected ClientTypeRequestMapper clientTypeRequestMapper;

    // Supplies page ratios and page counts for uploaded PDFs in uploadDokument.
    @Autowired
    @Qualifier("documentParser")
    protected DocumentParser documentParser;
    // Loads, creates and saves users. configuredocuments writes the owner's name and email through
    // it, adduser creates or updates users, and unpair and deleteUserAndSessions remove paired
    // mobiles through it.
    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;
    @Autowired
    @Qualifier("sessionAccessor")
    protected SessionAccessor sessionAccessor;
    @Autowired
    @Qualifier("is2MessageSource")
    protected IS2MessageSource messageSource;
    // Renders single PDF pages to images when a session is set to attach PDFs as images instead of
    // as pages.
    @Autowired
    @Qualifier("pdf2imgprovider")
    private PDF2BitmapProvider pdf2BitMapProvider;
    @Autowired
    @Qualifier("documentAccessor")
    protected DocumentAccessor documentAccessor;
    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;
    // Extracts zip, 7z and rar uploads into new documents of a session and returns a count that
    // must be positive, or uploadArchive fails.
    @Autowired
    @Qualifier("archiveUnpacker")
    private ArchiveUnpacker unpacker;

    // Directory from dokumentstore.filestore.dir in which uploadArchive creates its temporary
    // archive file.
    @Transient
    @Value("${dokumentstore.filestore.dir}")
    private transient File storedirectory;
    // Checks whether a PDF can be read or written, auto-configures its fields in uploadDokument,
    // and provides the role reader that createAPISignature uses for each API signature.
    @Autowired
    @Qualifier("biPROAutoConfigure")
    private BiPROAutoConfigure biproautoconfig;
    @Autowired
    @Qualifier("formFieldsAutoConfigure")
    private FormFieldsAutoConfigure formautoconfig;
    // Reads an upload stream either into a byte array or into a document's storage. An aborted
    // upload gives null or empty bytes, or false, and each caller handles that as an abort.
    @Autowired
    @Qualifier("uploadHelper")
    private UploadHelper uploadHelper;
    // Detects the document type from the content bytes, not from the file name. A null result
    // means the content was not recognised, which uploadDokument reports as a corrupted file.
    @Autowired
    @Qualifier("documentTypeDetector")
    private DocumentTypeDetector documentTypeDetector;

    // Defaults for the three extern flags, used by configuredocuments whenever the request leaves
    // the matching field null; each session can override them.
    @Value("${session.extern.enabled}")
    private boolean externEnabled;
    @Value("${session.extern.upload.enabled}")
    private boolean externUploadEnabled;
    @Value("${session.extern.photoupload.enabled}")
    private boolean externPhotoUploadEnabled;
    // When false, a controller that uploads must name a docid already created by the configure
    // call; when true, controllers may add new documents freely.
    @Value("${session.allowuploadafterconfigure}")
    private boolean allowDocumentsAfterConfiguration;

    // Backend handout defaults. The recipient and format are used as given; the password property
    // is passed through SimpleCrypt.decrypt before it becomes a session default.
    @Value("${handout.backend.emailrecipient}")
    private String backendHandoutRecipient;

    @Value("${handout.backend.format}")
    private String backendHandoutFormat;

    @Value("${handout.backend.password}")
    private String backendHandoutPassword;

    // Default for einverstaendnisRequired when the configure request sends null.
    @Value("${session.einverstaendnis}")
    private boolean einverstaendnisRequired;

    // Tells whether cluster balancing is active. When it is, this controller saves sessions to the
    // store at state changes and records a SessionNode with the worker id for each new session.
    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    // Sends server-side callback events; sessionbeenden fires the finished event only when all
    // documents are finished.
    @Autowired
    @Qualifier("serverSideCallback")
    private ServerSideCallback serverSideCallback;

    // Holds temporary mobile pairings, which unpair removes for a whole session or for a single
    // extern user.
    @Autowired
    private PairingStore pairingStore;

    // Source of the configuration elements that getproperties filters and lists.
    @Autowired
    @Qualifier("appConfiguration")
    private AppConfiguration appConfiguration;

    @Autowired
    @Qualifier("inSignDocumentService")
    private InSignDocumentService documentService;

    // Optional hook. When present, configuredocuments hands it the merged session properties and
    // writes back whatever corrections it returns.
    @Autowired(required = false)
    @Qualifier("configureSessionValidator")
    private IConfigureSessionValidator configureSessionValidator;

    @Autowired
    private InSignDualscreenService dualscreenService;

    // Seconds between a /fertig call and the actual cancel, giving initialCheck that long to
    // withdraw the pending cancel.
    @Value("${session.cancel_delay}")
    private int cancelDelay;

    // Only in embedded mode do the Wifi-Direct calls reach the base service; otherwise they return
    // fixed results or do nothing.
    @Value("${embeddedMode}")
    private boolean embeddedMode;

    @Value("${pdfbitmap.resolution}")
    private String resolution;

    // Session ids with a pending delayed cancel. Every access, from sessionabbrechen, its timer
    // task and initialCheck, synchronizes on the set itself.
    private final HashSet<String> cancelSet = new HashSet<>();

    // Single shared instance for all uploads; parseTextualFields reads its stateful results while
    // holding its lock.
    @Autowired
    private InSignSignatureTagsParser sigFieldsParser;

    // Finds signature fields by searching the document text; its results are added after those of
    // the tag parser.
    @Autowired
    private InSignSignatureTextSearchConverter signatureTextSearchConverter;

    @Autowired
    private SignatureAccessor signatureAccessor;

    // Sends the backend handout mail when a session is ended through /beenden.
    @Autowired
    private InSignMailService mailService;

    /**
     * Start a new InSign session with the given parameter
     * 
     * @param input
     */
    @ResponseBody
    @RequestMapping(value = "/session", method = { RequestMethod.GET, RequestMethod.POST }, consumes = { "application/json", "application/xml" }, produces = { "application/json", "application/xml" })
    @ApiOperation(value = "Creates a new session with the provided metadata for the documents", tags = { "publicapi", "most-common-apis" })
    @Secured({ "ROLE_INSIGN_CONTROLLER", "ROLE_RUN_AS_INSIGN_CONTROLLER" })
    public JSONConfigureDocumentsResult configuredocuments(@NotNull @RequestBody JSONConfigureSession input, HttpServletRequest request) throws Exception {
        // The mixin on Object.class puts logFileFilter on every serialized type, so the excluded
        // property names are dropped at any depth of the request, not only on the top-level
        // object. This only runs at debug level, so normal requests pay no serialization cost.
        if (Log.jlog.isDebugEnabled()) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.addMixIn(Object.class, LogFileFilterMixIn.class);
            SimpleFilterProvider filter = new SimpleFilterProvider();
            // file contents and passwords are not written to the log
            filter.addFilter("logFileFilter", SimpleBeanPropertyFilter.serializeAllExcept("file", "blobData", "backendHandoutPassword", "cryptOwnerPassword", "cryptUserPassword", "ownerPasswordForReading"));
            Log.jlog.debug("/configure/session called: " + mapper.writer(filter).writeValueAsString(input) + " full request: " + baseservice.requestToString(request));
        }

        // Validation errors return before any session is created, so a rejected request leaves no
        // state behind.
        final JSONConfigureDocumentsResult ret = getBaseservice().validate(input, JSONConfigureDocumentsResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        baseservice.trySettingBaseUrl(request);

        String sessionid;
        Session session;
        try {
            // The session gets the requested owner and the client type derived from the request.
            // Everything up to reading the session id then runs while holding that session's
            // semaphore, so no other locked call can see a half-filled config.
            session = getBaseservice().getSessionAccessor().createSession(input.getForuser(), clientTypeRequestMapper.map(request));
            synchronized (baseservice.getSemaphore(session.getId())) {
                // Example: a request with two documents, or with none but uploadEnabled true,
                // starts in setup. No documents and uploadEnabled null or false marks the session
                // never-persist and starts it at authorization, which later keeps the upload and
                // configured transitions from applying.
                if ((input.getDocuments() != null && input.getDocuments().size() != 0) || (input.getUploadEnabled() != null && input.getUploadEnabled() == true)) {
                    session.setProcessStep(ProcessStepEventIDs.setup.toString());
                } else {
                    // Session never persist, no files to process
                    session.setNeverPersist(true);
                    session.setProcessStep(ProcessStepEventIDs.authorization.toString());
                }

                session.setDisplayname(input.getDisplayname());

                if (input.getDisplaycustomer() != null && input.getDisplaycustomer().trim().length() > 0) {
                    session.setDisplaycustomer(input.getDisplaycustomer());
                }

                // The session id is appended only when the immutable config asks for it. Example:
                // "/cb" becomes "/cb?insignsessionid=abc", while "/cb?x=1" becomes
                // "/cb?x=1&insignsessionid=abc". A null callback URL stays null.
                String callbackURL = input.getCallbackURL();
                if (callbackURL != null && session.getSessionConfigImmutable().isAddSessionIDToCallback()) {
                    if (callbackURL.contains("?")) {
                        callbackURL = callbackURL + "&insignsessionid=" + session.getId();
                    } else {
                        callbackURL = callbackURL + "?insignsessionid=" + session.getId();
                    }
                }
                session.setCallbackURL(callbackURL);
                session.setCustomInfo(input.getCustomInfo());

                // A blank finish callback falls back to the plain callback URL, which already
                // carries the session id if it was appended above.
                String callbackURLForAbschliessen = input.getCallbackURLForAbschliessen();
                if (StringUtils.isNotBlank(callbackURLForAbschliessen)) {
                    if (session.getSessionConfigImmutable().isAddSessionIDToCallback()) {
                        if (callbackURLForAbschliessen.contains("?")) {
                            callbackURLForAbschliessen = callbackURLForAbschliessen + "&insignsessionid=" + session.getId();
                        } else {
                            callbackURLForAbschliessen = callbackURLForAbschliessen + "?insignsessionid=" + session.getId();
                        }
                    }
                    session.setCallbackURLFertigstellen(callbackURLForAbschliessen);
                } else {
                    session.setCallbackURLFertigstellen(callbackURL);
                }

                if (input.getAushaendigenPflicht() != null) {
                    session.getSessionConfigMutable().setAushaendigenPflicht(input.getAushaendigenPflicht());
                }
                // aushaendigenPflicht has just been set from the request or left at its default,
                // so this check sees the final value. A confirmation duty without the handout duty
                // is switched off here, and switched off again after the documents are known.
                if (input.getAushaendigenBestaetigungspflicht() != null) {
                    session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(input.getAushaendigenBestaetigungspflicht());
                    if (!session.getSessionConfigMutable().isAushaendigenPflicht()) {
                        Log.jlog.warn("session configuration corrected. AushaendigenBestaetigungspflicht cannot be tru without AushaendigenPflicht beeing true. Switching it of.");
                        session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(false);
                    }
                }
                if (input.getAushaendigungBestaetigtRedirectUrl() != null && input.getAushaendigungBestaetigtRedirectUrl().length() > 0) {
                    session.getSessionConfigMutable().setAushaendigungBestaetigtRedirectUrl(input.getAushaendigungBestaetigtRedirectUrl());
                }
                if (input.getAushaendigenBestaetigenModus() != null) {
                    session.getSessionConfigMutable().setAushaendigenBestaetigenModus(input.getAushaendigenBestaetigenModus());
                }
                if (input.getBeraterFocusSigField() != null) {
                    session.getSessionConfigMutable().setBeraterFocusSigField(input.getBeraterFocusSigField());
                }
                // Line breaks become <br> so that the text renders as line breaks in HTML.
                if (input.getNeedToAcceeptToSignText() != null) {
                    session.getSessionConfigMutable().setNeedToAcceeptToSignText(input.getNeedToAcceeptToSignText().replace("\n", "<br>"));
                }
                if (input.getCustomerFocusSigField() != null) {
                    session.getSessionConfigMutable().setCustomerFocusSigField(input.getCustomerFocusSigField());
                }
                if (StringUtils.isNotEmpty(input.getZipAttachmentEncryptionFilter())) {
                    session.getSessionConfigMutable().setZipAttachmentEncryptionFilter(input.getZipAttachmentEncryptionFilter());
                }
                if (input.getExternAttachVVG() != null) {
                    session.getSessionConfigMutable().setExternAttachVVG(input.getExternAttachVVG());
                }

                // Deprecated request fields are mapped onto their current counterparts before the
                // remaining settings are read from the request.
                InSignConfigurationHelper.mapDeprecatedValues(input, this.getBaseservice().getDozerBeanMapper());

                // DocumentDeliveryConfig data is configured in a separate object, hence the manual handling.
                InSignConfigurationHelper.configureDocumentDeliveryInformation(input.getDeliveryConfig(), session);

                // Special QESData handling
                InSignConfigurationHelper.configureQESData(input.getQesConfig(), session.getQesdata(), this.getBaseservice().getDozerBeanMapper());

                if (input.getUploadEnabled() != null) {
                    session.getSessionConfigMutable().setUploadEnabled(input.getUploadEnabled());
                }

                // Written without a null check, so a null in the request replaces any existing
                // value for these two settings.
                session.getSessionConfigMutable().setEmbedBioMetricDataInMailedDocuments(input.getEmbedBiometricData());

                session.getSessionConfigMutable().setMtanRecipient(input.getMtanRecipient());

                if (input.getMtanEnabled() != null) {
                    session.getSessionConfigMutable().setMtanEnabled(input.getMtanEnabled());
                }

                // The request value wins; otherwise the session.extern.* property default applies.
                session.getSessionConfigMutable().setExternEnabled(input.getExternEnabled() != null ? input.getExternEnabled() : isExternEnabled());
                session.getSessionConfigMutable().setExternUploadEnabled(input.getExternUploadEnabled() != null ? input.getExternUploadEnabled() : isExternUploadEnabled());
                session.getSessionConfigMutable().setExternPhotoUploadEnabled(input.getExternPhotoUploadEnabled() != null ? input.getExternPhotoUploadEnabled() : isExternPhotoUploadEnabled());
                if (input.getPhotoApplosEnabled() != null) {
                    session.getSessionConfigMutable().setPhotoApplosEnabled(input.getPhotoApplosEnabled());
                }

                // Photo upload for extern users implies upload. Example: externPhotoUploadEnabled
                // true with externUploadEnabled false ends with both true and a warning.
                if (session.getSessionConfigMutable().getExternPhotoUploadEnabled()) {
                    if (!session.getSessionConfigMutable().getExternUploadEnabled()) {
                        Log.jlog.warn("session.extern.upload.enabled auf true gesetzt, weil session.extern.photoupload.enabled true ist.");
                        session.getSessionConfigMutable().setExternUploadEnabled(true);
                    }
                }
                session.getSessionConfigMutable().setServerSideCallBackURL(input.getServerSidecallbackURL());

                InSignConfigurationHelper.configureWatermarkConfig(input, session.getSessionConfigMutable().getWaterMarkConfig());

                if (input.getShowHiddenSignatures() != null) {
                    session.getSessionConfigMutable().setShowHiddenSignatures(input.getShowHiddenSignatures());
                }

                // BooleanUtils.isTrue turns null into false, so an absent flag disables dualscreen
                // editing and the template mark.
                session.getSessionConfigMutable().setDualscreenClientId(input.getDualscreenClientId());
                session.getSessionConfigMutable().setDualscreenClientMayEdit(BooleanUtils.isTrue(input.getDualscreenClientMayEdit()));
                session.setIsTemplate(BooleanUtils.isTrue(input.getTemplate()));

                // remember the original input data
                InitialSessionConfiguration initalSessionConfiguration = getBaseservice().getDozerBeanMapper().map(input, InitialSessionConfiguration.class);
                session.setInitalSessionConfiguration(initalSessionConfiguration);

                // get user
                User user = getUserAccessor().getUser(input.getForuser());
                final boolean setUserFullName = (input.getUserFullName() != null) && (input.getUserFullName().trim().length() > 0);
                final boolean setUserEmail = (input.getUserEmail() != null) && (input.getUserEmail().trim().length() > 0);
                if (setUserFullName || setUserEmail) {
                    if (setUserFullName) {
                        user.setFullName(input.getUserFullName());
                    }
                    if (setUserEmail) {
                        user.setEmail(input.getUserEmail());
                    }
                    getUserAccessor().saveUser(user);
                }
                session.setUser(user.getId());

                if (input.getPhotoUploadEnabled() != null) {
                    session.getSessionConfigMutable().setPhotoUploadEnabled(input.getPhotoUploadEnabled());
                }
                if (input.getPhotoUploadType() != null) {
                    session.getSessionConfigMutable().setPhotoUploadType(input.getPhotoUploadType());
                }
                if (input.getNameDesBeratenenKunden() != null) {
                    session.getSessionConfigMutable().setNameDesBeratenenKunden(input.getNameDesBeratenenKunden());
                }
                if (input.getSmsVersandEnabled() != null) {
                    session.getSessionConfigMutable().setSmsVersandEnabled(input.getSmsVersandEnabled());
                }
                if (input.getMuendlicheTANUebermittlung() != null) {
                    session.getSessionConfigMutable().setMuendlicheTANUebermittlung(input.getMuendlicheTANUebermittlung());
                }
                if (input.getSendMAILbestaetigungberater() != null) {
                    session.getSessionConfigMutable().setSendMAILbestaetigungberater(input.getSendMAILbestaetigungberater());
                }
                InSignConfigurationHelper.configureSignaturePossibilities(input.getSignConfig(), session);

                if (input.getShowHinweisExitNichtFertig() != null)
                    session.getSessionConfigMutable().setShowHinweisExitNichtFertig(input.getShowHinweisExitNichtFertig());
                if (input.getBurgerExit() != null)
                    // HTML-escaped against stored XSS
                    session.getSessionConfigMutable().setBurgerExit(StringEscapeUtils.escapeHtml4(input.getBurgerExit()));

                // Request values win over the handout property defaults; the default password is
                // decrypted from the property for every configured session.
                session.getSessionConfigMutable().setBackendHandoutPassword(StringUtils.defaultString(input.getBackendHandoutPassword(), SimpleCrypt.decrypt(backendHandoutPassword)));
                session.getSessionConfigMutable().setBackendHandoutRecipient(StringUtils.defaultString(input.getBackendHandoutRecipient(), backendHandoutRecipient));
                session.getSessionConfigMutable().setBackendHandoutFormat(StringUtils.defaultString(input.getBackendHandoutFormat(), backendHandoutFormat));

                // A null in the request falls back to the session.einverstaendnis property.
                session.getSessionConfigMutable().setEinverstaendnisRequired(BooleanUtils.toBooleanDefaultIfNull(input.getEinverstaendnisRequired(), einverstaendnisRequired));
                if (input.getPdfSignatureDateformat() != null) {
                    session.getSessionConfigMutable().setSignTimestampFormat(input.getPdfSignatureDateformat());
                }

                if (StringUtils.isNotBlank(input.getExternalPropertiesURL())) {
                    session.getSessionConfigMutable().setExternalPropertiesURL(input.getExternalPropertiesURL());
                }
                if (input.getBlobData() != null && input.getBlobData().length > 0) {
                    session.setBlobData(input.getBlobData());
                }
                if (input.getVorgangsVerwaltungEnabled() != null) {
                    session.getSessionConfigMutable().setVorgangsverwaltungEnabled(input.getVorgangsVerwaltungEnabled());
                }
                if (input.getUnterschriftenRollenbasiertAktiv() != null) {
                    session.getSessionConfigMutable().setSignatureRoleBased(input.getUnterschriftenRollenbasiertAktiv());
                }
                InSignConfigurationHelper.configureSingleUserRoleBasedSignatureRoles(input.getSignatureRoleConfig(), session);

                // configure GUI properties
                final HashMap<String, Object> guiProps = new HashMap<>();
                if (input.getGuiProperties() != null) {
                    guiProps.putAll(input.getGuiProperties());
                }
                session.getSessionConfigMutable().setGuiPropertiesMap(guiProps);

                // GWG mode applies only for an explicit true. It adds GUI defaults to guiProps
                // before they are serialized below, and gwgAllowOverrule is read only in that
                // case.
                if (input.getGwgModus() != null && input.getGwgModus()) {
                    session.getSessionConfigMutable().setGwgModus(input.getGwgModus());
                    configureForGWGModus(session, guiProps);
                    if (input.getGwgAllowOverrule() != null) {
                        session.getSessionConfigMutable().setGwgAllowOverrule(input.getGwgAllowOverrule());
                    }
                }

                if (input.getGdprPopupActive() != null) {
                    session.getSessionConfigMutable().setGdprPopupActive(input.getGdprPopupActive());
                }

                // Serialized here, after the GWG additions and before the validator step, so later
                // additions to guiProps are not in these bytes.
                session.getSessionConfigMutable().setGuiProperties(new ObjectMapper().writeValueAsBytes(guiProps));

                InSignConfigurationHelper.denyRoleBasedActiveWithExternActive(session);

                if (configureSessionValidator != null) {
                    final SessionConfigMutable sessionConfig = session.getSessionConfigMutable();
                    final Map<String, Object> configSessionProperties = guiProps;
                    // configSessionProperties is the same map object as guiProps. Reflected config
                    // field values overwrite same-named GUI keys, and additionalValues overwrite
                    // both, because the putAll calls run in that order.
                    final Map<String, Object> propertiesMap = getMapFromFields(sessionConfig);
                    if (propertiesMap != null) {
                        configSessionProperties.putAll(propertiesMap);
                    }
                    if ((input.getGuiProperties() != null) && (!input.getGuiProperties().isEmpty())) {
                        configSessionProperties.putAll(sessionConfig.getGuiPropertiesMap());
                    }
                    if (input.getAdditionalValues() != null && !input.getAdditionalValues().isEmpty()) {
                        configSessionProperties.putAll(input.getAdditionalValues());
                    }
                    // Each corrected key is first tried as a declared field of the config object.
                    // Only when no such field exists is it written into the GUI map or into
                    // additionalValues, and there only if the key already has a non-null value.
                    // Example: a correction for uploadEnabled sets the field, while an unknown key
                    // absent from both maps is dropped.
                    final Map<String, Object> corrected = configureSessionValidator.validate(configSessionProperties);
                    if (corrected != null && !corrected.isEmpty()) {
                        for (String key : corrected.keySet()) {
                            if (!setFieldValue(sessionConfig, key, corrected.get(key))) {
                                if ((sessionConfig.getGuiPropertiesMap() != null) && (sessionConfig.getGuiPropertiesMap().get(key) != null)) {
                                    sessionConfig.getGuiPropertiesMap().put(key, corrected.get(key));
                                } else if (input.getAdditionalValues() != null && input.getAdditionalValues().get(key) != null) {
                                    input.getAdditionalValues().put(key, corrected.get(key));
                                }
                            }
                        }
                    }

                }
                // Serialized after the validator step, so corrected additional values are stored
                // in the JSON text.
                if (input.getAdditionalValues() != null) {
                    session.getSessionConfigMutable().setAdditionalValues(new ObjectMapper().writeValueAsString(input.getAdditionalValues()));
                }
                if (input.getMandantenId() != null) {
                    session.getSessionConfigMutable().setMandantenID(input.getMandantenId());
                }
                if (input.getExternHinweisFertig() != null) {
                    session.getSessionConfigMutable().setExternHinweisFertig(input.getExternHinweisFertig());
                }
                if (input.getExternHinweisFertigKeineMail() != null) {
                    session.getSessionConfigMutable().setExternHinweisFertigKeineMail(input.getExternHinweisFertigKeineMail());
                }
                if (input.getExternHinweisFertigKeinBerater() != null) {
                    session.getSessionConfigMutable().setExternHinweisFertigKeinBerater(input.getExternHinweisFertigKeinBerater());
                }
                if (input.getExternLoginRequired() != null) {
                    session.getSessionConfigMutable().setExternLoginRequired(input.getExternLoginRequired());
                }
                // A dualscreen client id overrides any externLoginRequired sent in the request.
                if (StringUtils.isNotBlank(input.getDualscreenClientId())) {
                    session.getSessionConfigMutable().setExternLoginRequired(false);
                }

                sessionid = session.getId().toString();

                // The GDPR popup flag, when set, is mirrored into dsgvoAbfrageBerater.
                if (session.getSessionConfigMutable().getGdprPopupActive() != null)
                    session.getSessionConfigMutable().setDsgvoAbfrageBerater(session.getSessionConfigMutable().getGdprPopupActive());
            }
        } catch (Exception ex) {
            throw ex;
        }

        // From here on the semaphore is no longer held; the documents are configured outside it.
        Log.jlog.info("Neue Session mit ID '" + sessionid + "' erzeugt.");
        ret.setSessionid(sessionid);

        boolean docMustBeReadSet = false;
        // Each declared document is created in turn. docMustBeReadSet records whether any of them
        // must be read, which the handout check below relies on.
        for (final Iterator<JSONConfigureDocument> it = input.getDocuments().iterator(); it.hasNext();) {
            final JSONConfigureDocument doc = it.next();
            if (doc.isMustberead()) {
                docMustBeReadSet = true;
            }
            configureSingleDocument(session, doc, request);
        }
        // configureSingleDocument sets the step to upload when a document carried inline content;
        // such a session is now configured. Otherwise a session not at authorization moves to
        // upload if uploads are enabled, and stays at setup if they are not.
        if (session.getProcessStep().equals(ProcessStepEventIDs.upload.toString())) {
            session.setProcessStep(ProcessStepEventIDs.configured.toString());
        } else if (!session.getProcessStep().equals(ProcessStepEventIDs.authorization.toString())) {
            if (session.getSessionConfigMutable().isUploadEnabled()) {
                session.setProcessStep(ProcessStepEventIDs.upload.toString());
            }
        }

        // A handout needs at least one must-be-read document, so the duty is dropped otherwise.
        // The confirmation duty then follows it in the next check.
        if (session.getSessionConfigMutable().isAushaendigenPflicht() && !docMustBeReadSet) {
            Log.jlog.warn("Da kein Dokument MustBeRead ist, darf aushaendigenPflicht nicht true sein. AushaendigenPflicht wird auf false gesetzt!");
            session.getSessionConfigMutable().setAushaendigenPflicht(false);
        }
        if ((!session.getSessionConfigMutable().isAushaendigenPflicht()) && (session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() != null)
                && (session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() == true)) {
            Log.jlog.warn("Da AushaendigenPflicht false ist, darf AushaendigenBestaetigungspflicht nicht true sein. AushaendigenBestaetigungspflicht wird auf false gesetzt!");
            session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(new Boolean(false));
        }

        getBaseservice().validate(ret);

        // Only a valid result is booked as a creation event. With balancing active, a SessionNode
        // stores which worker holds the session, together with its user.
        if (ret.getError() == 0) {
            getBaseservice().getAccountingAdapter().addErstellungEvent(session);
            if (balancingCookieHelper.isBalancingActive()) {
                SessionNode s1 = new SessionNode(session.getId(), balancingCookieHelper.getWorkerID(), session.getUser());
                sessionAccessor.getSessionNodeDAO().save(s1);
            }
        }

        return ret;
    }

    // Turns on photo upload for the adviser and for extern users with type own, and sets two GUI
    // defaults. The caller must serialize guiProps afterwards, as configuredocuments does.
    private void configureForGWGModus(Session session, Map<String, Object> guiProps) {
        Log.jlog.debug("Setze Properties für GWG-Modus");
        final SessionConfigMutable config = session.getSessionConfigMutable();
        guiProps.put("finishAvailable", "true");
        config.setPhotoUploadEnabled(true);
        guiProps.put("addFotoFavDefault", "true");
        config.setExternPhotoUploadEnabled(true);
        config.setPhotoUploadType("own");
    }

    // Creates one document and its signature fields in the session and, when the config carries
    // file content, uploads it at once. A duplicate id or a failed document creation removes the
    // whole session from the session store before throwing, so a partly configured session is not
    // kept. Used by configuredocuments and addAdditionalDocument.
    public void configureSingleDocument(Session session, JSONConfigureDocument doccfg, HttpServletRequest request) throws Exception {
        String sessionid = session.getId();
        // Role-based signatures exclude form editing; the check runs before anything is created.
        if (doccfg.getAllowFormEditing() != null && doccfg.getAllowFormEditing() && session.getSessionConfigMutable().isSignatureRoleBased()) {
            throw new Exception("unterschriften.rollenbasiert.aktiv=true und allowFormEditing=true ist nicht erlaubt, dies führt zu einem Fehlverhalten innerhalb der Anwendung!");
        }
        // An empty id gets a generated UUID, as the API documents.
        if (StringUtils.isEmpty(doccfg.getId())) {
            doccfg.setId(UUID.randomUUID().toString());
        }
        // A document with this id already in the session is a duplicate.
        Document doc = getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), sessionid, doccfg.getId());
        if (doc != null) {
            getBaseservice().getSessionAccessor().removeFromSessionStore(sessionid);
            throw new HttpMessageNotWritableException(messageSource.getMessage("configure.error.duplicatedid", new Object[] { doccfg.getId() }, request));
        }
        try {
            doc = getBaseservice().getSessionAccessor().createDocument(session, doccfg.getId());
        } catch (final DocumentStoreException oThrown) {
            getBaseservice().getSessionAccessor().removeFromSessionStore(sessionid);
            throw new HttpMessageNotWritableException(messageSource.getMessage("configure.error.create", request), oThrown);
        }
        doc.setDisplayname(doccfg.getDisplayname());
        doc.setMustberead(doccfg.isMustberead());
        doc.setCryptOwnerPassword(doccfg.getCryptOwnerPassword());
        doc.setCryptUserPassword(doccfg.getCryptUserPassword());
        doc.setAdditionalInfo(doccfg.getAdditionalInfo());
        doc.setOwnerPasswordForReading(doccfg.getOwnerPasswordForReading());
        doc.setAllowFormEditing(doccfg.getAllowFormEditing());
        // A null maybedeletedbyuser is stored as false, so deletedocument refuses to remove the
        // document.
        doc.setMaybedeletedbyuser((doccfg.getMaybedeletedbyuser() != null) ? doccfg.getMaybedeletedbyuser() : false);

        // In role-based mode an empty signature list throws here, before any file content is read.
        configSignatures(session, doc, doccfg.getSignatures(), session.getSessionConfigMutable().isSignatureRoleBased());

        if (doccfg.getFile() != null && doccfg.getFile().length > 0) {
            // Setting upload here is what lets configuredocuments move the session to configured
            // after all documents are processed.
            session.setProcessStep(ProcessStepEventIDs.upload.toString());
            byte[] file;
            try {
                // Content is expected Base64-encoded; if decoding throws, the bytes are used as
                // they came.
                file = Base64.decode(doccfg.getFile());
            } catch (final Exception e) {
                file = doccfg.getFile();
            }
            // The type comes from the bytes. The name is the display name plus that type's
            // extension, made unique against the session's existing display names.
            DocumentType docType = documentTypeDetector.getDocumentType(new ByteArrayInputStream(file));
            doc.getDocumentStorage().setDocumentType(docType);
            String filename = makeUniqueName(doccfg.getDisplayname() + "." + docType.getFile_extension(), session.getDocumentList());
            // A null request makes uploadDokument skip saveSessionIfNeeded. Passing the new
            // document's id sends the upload through the preconfigured branch.
            uploadDokument(null, Long.valueOf(file.length), filename, session, doc.getId(), new ByteArrayInputStream(file));
        }
    }

    // Non-role-based variant; with an empty list it simply adds nothing.
    protected void configSignatures(Session session, Document doc, Collection<JSONConfigureSignature> apiSignatures) throws DocumentStoreException, SignatureReadException {
        configSignatures(session, doc, apiSignatures, false);
    }

    // Adds each API signature with a running position index; for example, three signatures without
    // posindex get 0, 1 and 2. A signature id already used in the document removes the session
    // from the store and throws. Role-based mode requires at least one signature.
    protected void configSignatures(Session session, Document doc, Collection<JSONConfigureSignature> apiSignatures, boolean signatureRoleBased) throws DocumentStoreException {
        if (CollectionUtils.isNotEmpty(apiSignatures)) {
            int posindex = 0;
            for (final Iterator<JSONConfigureSignature> it = apiSignatures.iterator(); it.hasNext();) {
                final JSONConfigureSignature signcfg = it.next();
                if (doc.hasSignatureConfig(signcfg.getId())) {
                    getBaseservice().getSessionAccessor().removeFromSessionStore(session.getId());
                    throw new HttpMessageNotWritableException(messageSource.getMessage("configure.error.signidused", new Object[] { doc.getId(), signcfg.getId() }, null));
                }

                createAPISignature(doc, signatureRoleBased, posindex, signcfg);
                posindex++;
            }
        } else {
            if (signatureRoleBased) {
                throw new IllegalArgumentException("in role based mode signature metadata must be provided.");
            }
        }
    }

    // Turns one API signature into a SignatureConfig with source api, plus a SignatureData with
    // the same id, required flag and position. An explicit posindex from the request is kept;
    // otherwise the running index is used. The role reader configures the field's role data from
    // the mapped role and display name before the config is added to the document.
    protected void createAPISignature(Document doc, boolean signatureRoleBased, int posindex, final JSONConfigureSignature signcfg) throws DocumentStoreException {
        final SignatureConfig signcfgmodel = getBaseservice().getDozerBeanMapper().map(signcfg, SignatureConfig.class);

        if (StringUtils.isEmpty(signcfg.getDisplayname())) {
            signcfg.setDisplayname(signcfg.getRole());
        }
        if (signcfg.getPosindex() == null) {
            signcfgmodel.setPosindex(posindex);
        }
        signcfgmodel.setSource("api");

        biproautoconfig.getBiproreader().configureRolesForSigField(signatureRoleBased, signcfgmodel, signcfgmodel.getRole(), signcfgmodel.getDisplayname());

        doc.addSignatureConfig(signcfgmodel);

        final SignatureData signdata = new SignatureData();
        signdata.setId(signcfgmodel.getId());
        signdata.setRequired(signcfgmodel.getRequired());
        signdata.setPosition(signcfgmodel.getPosition());
        // The QES signature id is always hidden, whatever visibility the request gave.
        if (QESData.QES_SIGNATURE_ID.equals(signcfgmodel.getId())) {
            signcfgmodel.setVisibility("HIDDEN");
        }

        doc.getSignatureMap().add(signdata);
    }

    /**
     * Return availible properties for Session.
     */
    @ResponseBody
    @RequestMapping(value = "/getproperties", method = { RequestMethod.GET, RequestMethod.POST }, consumes = { "application/json", "application/xml" }, produces = { "application/json", "application/xml" })
    @ApiOperation(value = "Get a list of possible UI-properties", tags = { "publicapi" })
    @Secured("ROLE_INSIGN_CONTROLLER")
    public JSONGUIPorpertiesList getproperties() throws Exception {

        // Only configuration elements tagged User-Interface, compared case-insensitively, are
        // returned, each with its key, tag, default value and description.
        List<JSONGuiPropertiesResult> props = new ArrayList<>();
        List<ConfigurationElement> configurationElement = appConfiguration.getConfigurationElement();
        for (ConfigurationElement ele : configurationElement) {
            if (ele.getTag().equalsIgnoreCase("User-Interface")) {
                JSONGuiPropertiesResult jsonGuiPropertiesResult = new JSONGuiPropertiesResult();
                jsonGuiPropertiesResult.setDefaultValue(ele.getDefaultValue());
                jsonGuiPropertiesResult.setDescription(ele.getDescription());
                jsonGuiPropertiesResult.setKey(ele.getKey());
                jsonGuiPropertiesResult.setTag(ele.getTag());
                props.add(jsonGuiPropertiesResult);
            }
        }
        JSONGUIPorpertiesList list = new JSONGUIPorpertiesList();
        list.setError(0);
        list.setMessage("OK");
        list.setPropertiesResultList(props);

        return list;
    }

    /**
     * Set a session property
     * 
     * @param session
     * @param propertyName
     * @param propertyValue
     * @return JSONResult
     */
    @ApiOperation(value = "Modify a session mutable property", tags = { "publicapi" })
    @RequestMapping(value = "/updateSessionConfigProperty", method = { RequestMethod.GET, RequestMethod.POST }, consumes = "application/json", produces = "application/json")
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONResult setSessionProperty(@RequestParam("sessionid") Session session, @RequestParam("propertyName") String propertyName, @RequestParam("propertyValue") Object propertyValue)
            throws Exception {

        // The name and value go straight to the mutable config, which applies them; the answer is
        // OK whenever no exception is thrown.
        Log.jlog.info("Updates property '" + propertyName + "' for session '" + session.getId() + "'. New value: " + propertyValue);
        session.getSessionConfigMutable().updateProperty(propertyName, propertyValue);

        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    /**
     * Set a UI property
     * 
     * @param session
     * @param propertyName
     * @param propertyValue
     */
    @ApiOperation(value = "Modify a session UI property", tags = { "publicapi" })
    @RequestMapping(value = "/updateGUIProperty", method = { RequestMethod.GET, RequestMethod.POST }, consumes = "application/json", produces = "application/json")
    @ResponseBody
    @Secured({ "ROLE_INSIGN_CONTROLLER", "ROLE_RUN_AS_INSIGN_CONTROLLER" })
    public JSONResult setSessionGUIProperty(@RequestParam("sessionid") Session session, @RequestParam("propertyName") String propertyName, @RequestParam("propertyValue") Object propertyValue)
            throws Exception {

        Log.jlog.info("Updates GUI property '" + propertyName + "' for session '" + session.getId() + "'. New value: " + propertyValue);
        // Same as setSessionProperty, but applied to the session's GUI properties.
        session.getSessionConfigMutable().updateGUIProperty(propertyName, propertyValue);

        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    /**
     * Set a list of UI properties
     * 
     * @param session
     * @param properties
     */
    @ApiOperation(value = "Modify a list of session UI properties", tags = { "publicapi" })
    @RequestMapping(value = "/updateGUIProperties", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    @ResponseBody
    @Secured({ "ROLE_INSIGN_CONTROLLER", "ROLE_RUN_AS_INSIGN_CONTROLLER" })
    public JSONResult setSessionGUIProperty(@RequestParam("sessionid") Session session, @RequestBody Map<String, Object> properties) throws Exception {
        // Entries are applied one at a time. An exception stops the loop with the earlier entries
        // already applied.
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Log.jlog.info("Updates GUI property '" + e.getKey() + "' for session '" + session.getId() + "'. New value: " + e.getValue());
            session.getSessionConfigMutable().updateGUIProperty(e.getKey(), e.getValue());
        }
        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    @ResponseBody
    @RequestMapping(value = "/changeOwner", method = { RequestMethod.GET, RequestMethod.POST }, consumes = { "application/json", "application/xml" }, produces = { "application/json", "application/xml" })
    @ApiOperation(value = "Change a sessions owner", tags = { "publicapi", "user-account-maintenance" })
    @Secured("ROLE_INSIGN_CONTROLLER")
    public JSONBasicResult changeSessionOwner(@NotNull @RequestBody JSONChangeOwner chOwner) {
        JSONBasicResult ret = new JSONBasicResult();

        // Get User Account to check of there is one existing
        User nOwner = userAccessor.getUser(chOwner.getNewowner().toLowerCase());
        if (nOwner == null) {
            ret.setError(1);
            ret.setMessage("can't access new owner");
            return ret;
        }
        Session session = sessionAccessor.getSession(chOwner.getSessionid());
        if (session == null) {
            // A session that is not loaded is changed only in the store, and the update must
            // report exactly one row. A loaded session is updated both in the store and in memory,
            // without that row check.
            if (sessionAccessor.changeSessionOwner(chOwner.getSessionid(), chOwner.getNewowner().toLowerCase()) != 1) {
                ret.setError(1);
                ret.setMessage("session owner not updated");
                return ret;
            }
        } else {
            sessionAccessor.changeSessionOwner(chOwner.getSessionid(), chOwner.getNewowner().toLowerCase());
            session.setUser(chOwner.getNewowner().toLowerCase());
        }
        ret.setError(0);
        ret.setMessage("OK");
        Log.jlog.info("Benutzer für Session: " + chOwner.getSessionid() + " auf Benutzer: " + chOwner.getNewowner() + " geändert");
        return ret;
    }

    /**
     * Upload a document to the created session
     *
     * curl -v -k -F file="@test.pdf;type=application/pdf" -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST  "https://localhost:8081/insign/configure/uploaddocument?filename=test.pdf&filesize={implizit}&sessionid=7636ea30-2ebf-4f62-9310-5622a0147235&docid=id2"
     *
     * curl -v -k --data-binary @test.pdf -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST  "https://localhost:8081/insign/configure/uploaddocument?filename=test.pdf&filesize={implizit}&sessionid=7636ea30-2ebf-4f62-9310-5622a0147235&docid=id2"
     *
     * curl -v -k --data-binary @test.pdf -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST  "https://localhost:8081/insign/configure/uploaddocument?filename=test.pdf&filesize=7630&sessionid=6835e8b6-66f6-4655-9e0c-5b9c0aaeeae9&docid=id1&user=admin"
     *
     * <br>
     * 
     * @param filesize
     *            - the filesize of the new document optional: calculated from input
     * @param filename
     *            - the name of the new document REQU: 1; be correct with file extension!
     * @param session
     *            - the sessionid (from session startup) REQU: 1
     * @param docid
     *            - the document id as found in configureSession if the session is already configured REQU: 0 (1 in case session is configured)
     * @param user
     *            - optional
     * @param file
     *            - if provided, use this file content REQU: 1
     * @return a success string
     */
    @ApiOperation(value = "Upload a document into a previously configured session", tags = { "publicapi", "most-common-apis" })
    @RequestMapping(value = "/uploaddocument", method = {
            RequestMethod.GET, RequestMethod.POST }, consumes = { "multipart/form-data" }, produces = "application/json")
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONUploadResult uploaddocumentstreammultipart(HttpServletRequest request, @RequestParam(value = "filesize", required = false) Long filesize, @RequestParam("filename") String filename,
            @RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid, @RequestParam(value = "user", required = false) String user,
            @RequestParam(value = "pairingToken", required = false) String pairingToken, MultipartFile file) throws Throwable {
        // When Spring bound no file parameter, the first file part of the multipart request is
        // used instead.
        if (file == null && request instanceof DefaultMultipartHttpServletRequest) {
            DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
            file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
        }
        // The filename is normalized before upload sees it, and before the missing-file check.
        filename = IOUtil.makefilename(filename);
        if (file == null)
            throw new Exception("File must be given!");

        // filesize stays null when not sent; upload then derives it from the stream.
        return upload(request, filesize, filename, session, docid, file.getInputStream());
    }

    /**
     * Upload a document to the created session
     *
     * curl -v -k -F file="@test.pdf;type=application/pdf" -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST  "https://localhost:8081/insign/configure/uploaddocument?filename=test.pdf&filesize={implizit}&sessionid=7636ea30-2ebf-4f62-9310-5622a0147235&docid=id2"
     *
     * curl -v -k --data-binary @test.pdf -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST  "https://localhost:8081/insign/configure/uploaddocument?filename=test.pdf&filesize={implizit}&sessionid=7636ea30-2ebf-4f62-9310-5622a0147235&docid=id2"
     *
     * curl -v -k --data-binary @test.pdf -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST  "https://localhost:8081/insign/configure/uploaddocument?filename=test.pdf&filesize=7630&sessionid=6835e8b6-66f6-4655-9e0c-5b9c0aaeeae9&docid=id1&user=admin"
     *
     * <br>
     * 
     * @param filesize
     *            - the filesize of the new document optional: calculated from input
     * @param filename
     *            - the name of the new document REQU: 1; be correct with file extension!
     * @param session
     *            - the sessionid (from session startup) REQU: 1
     * @param docid
     *            - the document id as found in configureSession if the session is already configured REQU: 0 (1 in case session is configured)
     * @param user
     *            - optional
     * @param file
     *            - if provided, use this file content REQU: 1
     * @param response
     *            - HttpServletResponse, um den X-FRAME options Header zu setzen
     * @return a success string
     */
    @ApiOperation(value = "Lädt ein Dokument in eine bereits konfigurierte Session", tags = { "publicapi", "most-common-apis" })
    @RequestMapping(value = "/uploaddocument", method = {
            RequestMethod.POST }, consumes = { "multipart/form-data" }, produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public String uploaddocumentstreammultipart(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "filesize", required = false) Long filesize, @RequestParam("filename") String filename,
            @RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid, @RequestParam(value = "user", required = false) String user,
            @RequestParam(value = "pairingToken", required = false) String pairingToken, MultipartFile file) throws Throwable {
        // Same input handling as the JSON multipart variant; this one answers with text for
        // clients that ask for HTML.
        if (file == null && request instanceof DefaultMultipartHttpServletRequest) {
            DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
            file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
        }
        filename = IOUtil.makefilename(filename);
        if (file == null) {
            throw new Exception("File must be given!");
        }
        JSONUploadResult ret = upload(request, filesize, filename, session, docid, file.getInputStream());
        // X-Frame-Options SAMEORIGIN allows the answer to be shown only in a frame of the same
        // origin.
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        StringBuilder sb = new StringBuilder();
        // Hand-built JSON text, for example {"success":"<message>", "docid":"id1"}, with the
        // message inserted as it comes from the message source.
        sb.append("{\"success\":\"").append(ret.getMessage()).append("\", \"docid\":\"").append(ret.getDocid()).append("\"}");
        return sb.toString();
    }

    @ApiOperation(value = "Lädt ein Dokument in eine bereits konfigurierte Session, speziell für den IE < 9 für den passenden Rückgabewert", tags = { "publicapi", "most-common-apis" })
    @RequestMapping(value = "/uploaddocumentie", method = {
            RequestMethod.POST }, consumes = { "multipart/form-data" }, produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public String uploaddocumentstreammultipartie(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "filesize", required = false) Long filesize,
            @RequestParam("filename") String filename, @RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid,
            @RequestParam(value = "user", required = false) String user, @RequestParam(value = "pairingToken", required = false) String pairingToken, MultipartFile file) throws Throwable {
        // Delegates unchanged to the text/html multipart upload, under a separate path.
        return uploaddocumentstreammultipart(request, response, filesize, filename, session, docid, user, pairingToken, file);
    }

    /**
     * Upload a document in OctetStream to the created session
     *
     * curl -v -k -X POST --data-binary @0000-S110.pdf -H 'Accept: application/json' -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST
     * "https://localhost:8081/insign/configure/uploaddocument?filename=0000-S110.pdf&filesize=28229&sessionid=6a6c8576-8889-4a1f-b5d7-089dc6ebd2ca&docid=id1"
     *
     *
     * @param filesize
     * @param filename
     * @param session
     * @param docid
     * @param user
     * @param stream
     */
    @ApiOperation(value = "Lädt ein Dokument in eine bereits konfigurierte Session", tags = { "publicapi", "most-common-apis" })
    @RequestMapping(value = "/uploaddocument", method = {
            RequestMethod.GET, RequestMethod.POST }, consumes = { "application/octet-stream" }, produces = "application/json")
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONUploadResult uploaddocumentstream(HttpServletRequest request, @RequestParam(value = "filesize", required = false) Long filesize, @RequestParam("filename") String filename,
            @RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid, @RequestParam(value = "user", required = false) String user,
            @RequestParam(value = "pairingToken", required = false) String pairingToken, @ApiParam(value = "file", required = true) InputStream stream) throws Throwable {
        // The raw request body is passed on as the file content.
        filename = IOUtil.makefilename(filename);
        return upload(request, filesize, filename, session, docid, stream);
    }

    /**
     * Upload a document in OctetStream to the created session
     *
     * curl -v -k -X POST --data-binary @0000-S110.pdf -H 'Accept: application/json' -H 'X-Requested-With: XMLHttpRequest' --user 1234:{pw_from_conf_file} -X POST
     * "https://localhost:8081/insign/configure/uploaddocument?filename=0000-S110.pdf&filesize=28229&sessionid=6a6c8576-8889-4a1f-b5d7-089dc6ebd2ca&docid=id1"
     *
     *
     * @param filesize
     * @param filename
     * @param session
     * @param docid
     * @param user
     * @param stream
     */
    @ApiOperation(value = "Lädt ein Dokument in eine bereits konfigurierte Session", tags = { "publicapi", "most-common-apis" })
    @RequestMapping(value = "/uploaddocument", method = {
            RequestMethod.GET, RequestMethod.POST }, consumes = { "application/octet-stream" }, produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "CONTENT_OWNER" })
    @ResponseBody
    public String uploaddocumentstream(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "filesize", required = false) Long filesize,
            @RequestParam("filename") String filename, @RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid,
            @RequestParam(value = "user", required = false) String user, @RequestParam(value = "pairingToken", required = false) String pairingToken, InputStream stream) throws Throwable {
        filename = IOUtil.makefilename(filename);
        JSONUploadResult ret = upload(request, filesize, filename, session, docid, stream);
        StringBuilder sb = new StringBuilder();
        // This variant's answer carries only the success message, without the docid.
        sb.append("{\"success\":\"").append(ret.getMessage()).append("\"}");
        return sb.toString();
    }

    @ApiOperation(value = "Löscht eine Seite aus einm Dokument", tags = { "publicapi" })
    @RequestMapping(value = "/deletePage", method = { RequestMethod.GET, RequestMethod.POST }, consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "CONTENT_OWNER" })
    @ResponseBody
    public JSONBasicResult deletePage(HttpServletRequest request, HttpServletResponse response, @RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid,
            @RequestParam(value = "page", required = false) int page) throws Throwable {
        final JSONBasicResult ret = new JSONBasicResult();
        // The page number is passed unchanged to the document service, which removes that page
        // from the named document.
        documentService.deleteImage(session, session.getDocument(docid), page);
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    // Common path of all upload endpoints. It checks session, stream, size and name, enforces the
    // docid rule for controllers, then dispatches by file extension to uploadDokument or
    // uploadArchive. After a single PDF without added pages it scans for textual signature fields,
    // and a successful upload clears neverPersist.
    protected JSONUploadResult upload(HttpServletRequest request, Long filesize, String filename, Session session, String docid, InputStream stream) throws Throwable {

        if (Log.jlog.isDebugEnabled()) {
            Log.jlog.debug("processing upload: " + baseservice.requestToString(request));
        }

        if (session == null) {
            throw new Exception(messageSource.getMessage("error.access.nosession", request));
        }

        Log.jlog.info("Starte Dokument-Upload '" + filename + "'. SIZE:" + filesize + " ID:" + docid + " SessionID:" + session.getId());

        if (stream == null) {
            throw new Exception(messageSource.getMessage("upload.error.missingfile", request));
        }

        // Without a given size, InputStream.available is used, the number of bytes readable
        // without blocking at this moment.
        if (filesize == null) {
            filesize = Long.valueOf(stream.available());
        }
        if (filename == null) {
            throw new Exception(messageSource.getMessage("upload.error.missingfilename", request));
        }

        // Ein Controller muss eine docid aus dem configure-Aufruf angeben, sofern allowDocumentsAfterConfiguration nicht aktiv ist
        if (getBaseservice().getSecurityInfo().isUserAController() && !allowDocumentsAfterConfiguration) {
            if (docid == null || docid.trim().length() == 0) {
                throw new Exception("Gültige docid aus dem configure-Aufruf muss angegeben werden wenn Dokumente hochgeladen werden!");
            }
            // Check ob überhaupt die docid in der Liste enthalten ist
            boolean foundid = false;
            for (Document document : session.getDocumentList()) {
                if (docid.equals(document.getId())) {
                    foundid = true;
                    break;
                }
            }
            if (!foundid) {
                throw new Exception("Eine gültige docid aus dem configure-Aufruf muss angegeben werden wenn Dokumente hochgeladen werden!");
            }
        }

        final JSONUploadResult ret = new JSONUploadResult();

        // The extension test ignores case and surrounding spaces, so " Scan.PDF " counts as a PDF.
        String filenameLowerCase = filename.trim().toLowerCase();

        Document doc = null;
        if (filenameLowerCase.endsWith(DocumentType.PDF.getFile_extension()) || filenameLowerCase.endsWith(DocumentType.BMP.getFile_extension()) || filenameLowerCase.endsWith(DocumentType.JPEG.getFile_extension())
                || filenameLowerCase.endsWith(DocumentType.JPG.getFile_extension()) || filenameLowerCase.endsWith(DocumentType.GIF.getFile_extension()) || filenameLowerCase.endsWith(DocumentType.PNG.getFile_extension())) {

            // Only single documents get a unique name; archives keep their original name.
            String newFilename = makeUniqueName(filename, session.getDocumentList());

            doc = uploadDokument(request, filesize, newFilename.trim(), session, docid, stream);
            // A null document means the upload was aborted; the caller gets error 1 with the file
            // name.
            if (doc == null) {
                ret.setMessage(messageSource.getMessage("upload.abort", new Object[] { newFilename.trim() }, request));
                ret.setError(1);
                return ret;
            }
            ret.setDocid(doc.getId());

            // Adding a must-be-read document after the originals were handed out clears that flag,
            // so the handout is due again.
            if (session.getSessionConfigMutable().isAushaendigenPflicht()) {
                if (session.isAusgehaendigtOriginal() && doc.isMustberead()) {
                    session.setAusgehaendigtOriginal(false);
                }
            }

        } else if (filenameLowerCase.endsWith(".zip") || filenameLowerCase.endsWith(".7z") || filenameLowerCase.endsWith(".rar")) {
            uploadArchive(request, filesize, filename.trim(), session, docid, stream);
        } else {
            throw new Exception(messageSource.getMessage("upload.error.invalidextension", request));
        }

        // archives don't return a single document; only PDFs carry field tags
        if (doc != null && doc.getDocumentStorage().getDocumentType().isPDF() && (doc.getAddedPages() == null || doc.getAddedPages() == 0))
            parseTextualFields(doc, docid);

        Log.jlog.info("Dokument '" + filename + "' erfolgreich hochgeladen.");
        ret.setSuccess(messageSource.getMessage("upload.success", request));
        ret.setMessage(messageSource.getMessage("upload.success", request));
        ret.setError(0);
        // A session created with nothing to process becomes persistable once something has been
        // uploaded.
        if (session.isNeverPersist()) {
            session.setNeverPersist(false);
        }
        return ret;
    }

    // Adds signature fields and annotations found in a PDF: first through the tag parser, then
    // through text search. It then drops text-search configs not marked as coming from the PDF,
    // together with their signature data. It runs only for uploads that name a docid or when the
    // parser allows UI uploads.
    public void parseTextualFields(Document doc, String docid) throws IOException, DocumentStoreException {
        if ((docid != null) || sigFieldsParser.isUiuploadenabled()) {

            // An absent config set is created so that addSignatures and the removal loop can use
            // it.
            if (doc.getSignatureConfigMap() == null) {
                doc.setSignatureConfigMap(new HashSet<SignatureConfig>());
            }

            List<AnnotationConfiguration> annotationConfigs = null;
            List<AnnotationData> annotationData = null;

            // fill all document type specific fields at first; the shared parser keeps the
            // results of its last call, so they are read under its lock
            synchronized (sigFieldsParser) {
                sigFieldsParser.processFields(doc);

                addSignatures(doc, sigFieldsParser.getSignFields());

                // retrieve all annotations from the converter
                annotationConfigs = sigFieldsParser.getAnnotationConfigs();
                annotationData = sigFieldsParser.getAnnotationData();
            }

            // Annotation data is added only when configs were returned, keeping both lists in
            // step.
            if (annotationConfigs != null) {
                doc.getAnnotationConfigMap().addAll(annotationConfigs);
                doc.getAnnotationMap().addAll(annotationData);
            }

            // Text-search results are added after the tag results, so both kinds are present
            // before the filter below runs.
            addSignatures(doc, signatureTextSearchConverter.findSigfields(doc));

            // Example: a config with a non-blank textsearch and isFromPDF false is removed from
            // the config set through the iterator, and its signature data is removed by id.
            // Configs without textsearch always stay.
            Iterator<SignatureConfig> it = doc.getSignatureConfigMap().iterator();
            while (it.hasNext()) {
                SignatureConfig e = it.next();
                if ((StringUtils.isNotBlank(e.getTextsearch()) && !e.isFromPDF())) {
                    it.remove();
                    doc.removeSignature(e.getId());
                }
            }
        }
    }

    // Each config gets a SignatureData with its id, position and required flag, and then all
    // configs join the document's config set. An empty list changes nothing.
    private void addSignatures(Document doc, List<SignatureConfig> fields) {
        if (fields.size() > 0) {
            for (SignatureConfig fld : fields) {
                final SignatureData signdata = new SignatureData();
                signdata.setId(fld.getId());
                signdata.setPosition(fld.getPosition());
                signdata.setRequired(fld.getRequired());
                doc.getSignatureMap().add(signdata);
            }
            doc.getSignatureConfigMap().addAll(fields);
        }
    }

    // Example: existing display names "offer" and "offer_1" with filename "offer.pdf" give
    // "offer_1.pdf" after "offer" is seen, then "offer_2.pdf" once "offer_1" joins the list. Names
    // are compared without their extension, and the counter only grows. The filename must contain
    // a dot.
    protected String makeUniqueName(String filename, Set<Document> documentList) {
        int i = 1;
        String newFilename = filename;
        List<String> displaynameList = new ArrayList<>();
        for (Document elem : documentList.toArray(new Document[] {})) {
            final String displayname = elem.getDisplayname();
            if (displayname != null) {
                displaynameList.add(displayname);
                while (displaynameList.contains(newFilename.substring(0, newFilename.lastIndexOf('.')))) {
                    String strHelper = "_" + Integer.toString(i);
                    newFilename = filename.substring(0, filename.lastIndexOf('.')) + strHelper;
                    newFilename = newFilename + filename.substring(filename.lastIndexOf('.'));
                    i++;
                }
            }
        }
        return newFilename;
    }

    // Stores an upload either as a new document or image attachment when no docid is given, or
    // into the preconfigured document with that id. A PDF result is then checked for read and
    // write ability and auto-configured. Any configuration or readability failure removes the
    // document from the session and deletes it before throwing. Returns null when the upload was
    // aborted.
    protected Document uploadDokument(HttpServletRequest request, Long filesize, String filename, Session session, String docid, InputStream stream) throws Exception {
        Document doc = null;
        boolean preconfigured   = false;
        DocumentType docType;
        
        session.touch(true);

        // Images get their own document when the photo upload type is own or when the session has
        // no documents yet; otherwise they are appended to an existing one.
        boolean imgInOwnFile = session.getSessionConfigMutable().getPhotoUploadType().equals("own") || session.getDocumentList().isEmpty();

        if ((docid == null) || (docid.trim().length() <= 0)) {

            byte[] upload = uploadHelper.upload(filename, filesize, stream, null);
            // Null or empty bytes mean the upload was aborted, and nothing has been created yet.
            if ((upload == null) || (upload.length == 0)) {
                Log.jlog.info("Dokument '" + filename + "' abgebrochen.");
                return null;
            }

            docType = documentTypeDetector.getDocumentType(new ByteArrayInputStream(upload));
            if (docType == null) {
                throw new IllegalArgumentException(messageSource.getMessage("upload.error.corruptedFile", request));
            }

            if (docType.isPDF()) {
                // Opening the PDF once turns a bad password or an unknown encryption into the
                // encrypted-document message; other invalid PDFs are rethrown unchanged.
                try {
                    new PdfReader(upload);
                } catch (final BadPasswordException e) {
                    throwEncryptionException();
                } catch (InvalidPdfException e) {
                    if (e.getMessage().toLowerCase().contains("unknown encryption")) {
                        throwEncryptionException();
                    } else {
                        ExceptionUtils.rethrow(e);
                    }
                }
            }

            // The attachdoc request parameter overrides the session's active document. The target
            // defaults to the first document and is replaced by the one with the chosen id, if
            // present.
            String activeDocId = session.getActiveDocID();
            if (request != null && StringUtils.isNotBlank(request.getParameter("attachdoc"))) {
                activeDocId = request.getParameter("attachdoc");
            }

            // Standardmäßig an das erste Dokument der Session anhängen
            if (!session.getDocumentList().isEmpty()) {
                doc = session.getDocumentList().iterator().next();
            }
            // bevorzugt an das aktive Dokument anhängen, sofern es in der Session vorhanden ist
            for (Document d : session.getDocumentList()) {
                if (d.getId().equals(activeDocId)) {
                    doc = d;
                    break;
                }
            }

            AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();

            // With attachPDFAsImage, each PDF page is rendered and appended as an image to the
            // target document, instead of the PDF becoming a document of its own.
            if (docType.isPDF() && (session.getSessionConfigMutable().getAttachPDFAsImage() != null) && (session.getSessionConfigMutable().getAttachPDFAsImage() == true)) {
                // add pdf's as big image(s) instead of as new pdf page(s)
                PdfReader reader = new PdfReader(upload);
                for (int i = 0; i < reader.getNumberOfPages(); i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The renderer counts pages from 1, hence i + 1; pages are attached in order,
                    // each call returning the document the next one is attached to.
                    pdf2BitMapProvider.getPage(upload, baos, "", false, i + 1);
                    final byte[] imageBytes = baos.toByteArray();
                    doc = documentService.attachImage(session, doc, imageBytes, filename, docType, request);
                }
                // Returns before field auto-configuration and before the session is saved.
                return doc;
            }

            if (docType.isPDF()) {
                // A PDF upload always becomes a new document, whatever target was chosen above.
                // Sizes and content are stored and the checksum is reset before the page ratios
                // are computed from that content.
                doc = documentService.createNewUploadDocument(session, filename, docType);
                doc.getDocumentStorage().setFileSize(filesize);
                doc.getDocumentStorage().setUploadedSize(Long.valueOf(upload.length));
                doc.getDocumentStorage().setFileImage(upload);
                doc.getDocumentStorage().resetCheckSum();
                doc.setRatios(new ObjectMapper().writeValueAsString(documentParser.getPageRatio(doc)));
                // Uploads made by an extern user are owned by that user.
                if (externUSER != null) {
                    doc.setOwner(externUSER.getUsername());
                }
            } else {
                // Image handlng

                // Im GWG-Modus an ein bereits vorhandenes GWG-Dokument anhängen
                if ((session.getSessionConfigMutable().getGwgModus() != null) && (session.getSessionConfigMutable().getGwgModus())) {
                    outer: for (Document d : session.getDocumentList()) {
                        if ((d.getGwgImage() != null) && (d.getGwgImage())) {
                            doc = d;
                            imgInOwnFile = false;
                            break outer;
                        }
                    }
                }
                // Images are re-encoded before they are stored or attached.
                upload = transformWithExif(upload);
                if (imgInOwnFile) {
                    doc = documentService.fillImagePdfInfos(session, doc, upload, filename, request);
                    // Form editing on a photo document follows the immutable setting and is always
                    // off in GWG mode.
                    doc.setAllowFormEditing(session.getSessionConfigImmutable().isAllowFormEditingForPhotos()
                            && (session.getSessionConfigMutable().getGwgModus() == null || !session.getSessionConfigMutable().getGwgModus()));
                    if (externUSER != null) {
                        doc.setOwner(externUSER.getUsername());
                    }
                    // In GWG mode the document gets the fixed id GWGFile and a localized display
                    // name; later photo uploads find it through the gwgImage flag set below.
                    if ((session.getSessionConfigMutable().getGwgModus() != null) && (session.getSessionConfigMutable().getGwgModus())) {
                        doc.setDisplayname(messageSource.getMessage("configure.gwg.display", request));
                        doc.setId("GWGFile");
                    }
                } else {
                    // Appending to a document that is part of any handout is refused.
                    for (Aushaendigung aushaendigung : session.getAusgehaendigt()) {
                        if (aushaendigung.getDocids().contains(doc.getId())) {
                            Log.jlog.error("Das ausgehändigte Dokument (Doc-Id:" + doc.getId() + ") darf nicht mehr geändert werden.");
                            throw new Exception("Das ausgehändigte Dokument darf nicht mehr geändert werden.");
                        }
                    }
                    doc = documentService.attachImage(session, doc, upload, filename, docType, request);
                    // The result of attaching is a PDF, so the type switches and the PDF block
                    // below handles the combined document.
                    docType = DocumentType.PDF;
                }
                doc.setGwgImage(session.getSessionConfigMutable().getGwgModus() != null? session.getSessionConfigMutable().getGwgModus() : false);
            }
        } else {
            // Preconfigured branch: the docid must name a document created by a configure call.
            doc = session.getDocument(docid);
            if (doc == null) {
                throw new Exception(messageSource.getMessage("configure.error.missingconfig", new Object[] { docid }, request));
            }
            // Here the type comes from the file name, not from the content.
            docType = doc.determineDocumentType(filename);
            preconfigured = true;
            doc.getDocumentStorage().setDocumentType(docType);
            // An aborted upload removes the preconfigured document from the session and deletes
            // it.
            if (false == uploadHelper.upload(doc.getDocumentStorage(), filename, filesize, stream)) {
                Log.jlog.info("Dokument '" + filename + "' abgebrochen.");
                session.removeDocument(doc);
                doc.delete();
                return null;
            }
            doc.getDocumentStorage().setDocumentType(docType);
            // Types that cannot be signed become read-only. Form editing is on only when the type
            // is signable and the configure call did not disable it.
            doc.setReadonly(!docType.isCanbesigned());
            doc.setAllowFormEditing(docType.isCanbesigned() && ((doc.getAllowFormEditing() == null) || doc.getAllowFormEditing()));
            Log.jlog.info("Dokument '" + filename + "' wurde empfangen.");
            if (!doc.validateDocumentType(docType)) {
                // Without PDF we can't do the rest, hence remove it again
                session.removeDocument(doc);
                doc.delete();
                throw new IllegalArgumentException(messageSource.getMessage("upload.error.corruptedFile", request));
            }
        }

        
        // Auto-configuration runs when the PDF is writable and either is new and signable or is
        // preconfigured and not read-only. Otherwise the PDF must at least be readable and becomes
        // read-only without form editing.
        if (docType.isPDF()) {
            final ReadWriteAbility ioStatus = biproautoconfig.canReadOrWrite(doc);
            if ((((false == preconfigured) && docType.isCanbesigned() ) ||
                 (( true == preconfigured) && ! doc.isReadonly())) &&
                 ioStatus.canWrite()) {
                // A PDF that is writable but not in append mode is flagged, so later writes do not
                // use append mode.
                if (! ioStatus.canWriteInAppendMode()) {
                    doc.setCanWriteInAppendMode(false);
                }
                try {
                    Log.jlog.info("Starte biPro Autoconfig für '" + filename + "'...");
                    biproautoconfig.autoConfigureBiPRO262Document(doc, session);
                    Log.jlog.info("Starte Formularfeldkonfiguration für '" + filename + "'...");
                    formautoconfig.autoConfigureFormFields(doc);
                    Log.jlog.info("Konfiguration abgeschlossen für '" + filename + "'...");
                } catch (SignatureReadException oThrown) {
                    Log.jlog.info("Dokument '" + filename + "' wegen Fehler beim Konfigurieren der Signaturfelder abgebrochen.", oThrown);
                    session.removeDocument(doc);
                    doc.delete();
                    String messageID = "upload.error.sigconfigfailed";
                    if (oThrown.getMsgIDForReturn() != null) {
                        messageID = oThrown.getMsgIDForReturn();
                    }

                    throw new IllegalArgumentException(messageSource.getMessage(messageID, request), oThrown);
                }

                catch (final Exception oThrown) {
                    // Any other configuration failure removes and deletes the document and reports
                    // configfailed.
                    Log.jlog.info("Dokument '" + filename + "' wegen Fehler beim Konfigurieren der Felder abgebrochen.", oThrown);
                    session.removeDocument(doc);
                    doc.delete();
                    throw new IllegalArgumentException(messageSource.getMessage("upload.error.configfailed", request), oThrown);
                }
            } else {
                if (! ioStatus.canRead()) {
                    Log.jlog.info("Dokument '" + filename + "'" + messageSource.getMessage("upload.error.notreadable", request));
                    session.removeDocument(doc);
                    doc.delete();
                    throw new IllegalArgumentException(messageSource.getMessage("upload.error.notreadable", request));
                }
                doc.setAllowFormEditing(false);
                doc.setReadonly(true);
            }
            // The page count is taken from the PDF content after configuration.
            doc.setNumberOfPages(documentParser.getNumberOfPages(doc));
            PdfReader pdf = null;
        }
        else {
            // Non-PDF results count as one page when they form their own file or when the target
            // document is not a PDF.
            if (imgInOwnFile || !doc.getDocumentStorage().getDocumentType().isPDF()) {
                doc.setNumberOfPages(1);
            }
        }

        // Calls from configureSingleDocument pass a null request and so are not saved here.
        if (request != null) {
            saveSessionIfNeeded(session, request);
        }
        return doc;
    }

    // Adds a hidden QES signature field at a fixed page position with posindex 0, unless
    // hasExistingQESField finds one. The signature accessor fills the data entry from the config.
    private void addDefaultQESSigField(Document doc) {        
        if (hasExistingQESField(doc)) return;

        final PagePosition position = new PagePosition(0, 0.8, 0.95, 0.2, 0.05, QESData.QES_SIGNATURE_ID);
        final SignatureConfig config = new SignatureConfig();
        config.setId(QESData.QES_SIGNATURE_ID);
        config.setSource("qes");
        config.setVisibility("HIDDEN");
        config.setPosition(position);
        config.setPosindex(0);

        final SignatureData qesField = new SignatureData();
        qesField.setPosition(position);
        qesField.setId(QESData.QES_SIGNATURE_ID);
        this.signatureAccessor.copyFromConfig(config, qesField);
        doc.getSignatureMap().add(qesField);
        doc.getSignatureConfigMap().add(config);
    }

    // Looks for the QES id in both the signature data set and the config set; a match in either
    // counts.
    protected boolean hasExistingQESField(Document doc) {
        final Set<SignatureData> signatureMap = doc.getSignatureMap();
        for (SignatureData sigData : signatureMap) {
            if (QESData.QES_SIGNATURE_ID.equals(sigData.getId())) {
                return true;
            }
        }
        final Set<SignatureConfig> signatureConfigMap = doc.getSignatureConfigMap();
        for (SignatureConfig sigConf : signatureConfigMap) {
            if (QESData.QES_SIGNATURE_ID.equals(sigConf.getId())) {
                return true;
            }
        }

        return false;
    }

    // With balancing active, the session is stored only once all uploads are finished, and it is
    // then marked configured. Without balancing, finished uploads only change the step, and
    // templates are saved every time.
    protected void saveSessionIfNeeded(Session session, HttpServletRequest request) {
        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Save session for cluster " + session.getId());
            if (sessionAccessor.uploadFinished(session)) {
                session.setProcessStep(ProcessStepEventIDs.configured.toString());
                sessionAccessor.saveSession(session.getId());
            }
        } else {
            if (sessionAccessor.uploadFinished(session)) {
                session.setProcessStep(ProcessStepEventIDs.configured.toString());
            }

            // in case that this session is a new template (it has no name), we have to take the file name as the template name
            if (BooleanUtils.isTrue(session.getIsTemplate())) {

                // A template that has no name, or still has the default template label, is named
                // after its first document.
                if (session.getDisplayname() == null || session.getDisplayname().equals(messageSource.getMessage("start.display.vorlage", request))) {
                    Collection<Document> documents = session.getDocumentList();

                    Iterator it = documents.iterator();
                    if (it.hasNext()) {
                        Document document = (Document) it.next();

                        session.setDisplayname(document.getDisplayname());
                    }
                }
                sessionAccessor.saveSession(session.getId());

            }
        }
    }

    protected void uploadArchive(HttpServletRequest request, Long filesize, String filename, final Session session, String docid, InputStream stream) throws Throwable {
        // The archive is buffered in a temporary file in the document store directory, which is
        // deleted when the upload is aborted or finished.
        final File tempfile = File.createTempFile("upload_" + filename, ".tmp.zip", storedirectory);
        try {
            session.touch(true);
            // The progress handler ignores progress and deletes the temporary file when the upload
            // is aborted.
            final byte[] data = uploadHelper.upload(filename, filesize, stream, new ProgressHandler() {
                public void setUploadedSize(long sum) {
                }

                public void abort() throws DocumentStoreException {
                    tempfile.delete();
                }
            });
            // The whole archive is held in memory first, then written to the temporary file for
            // the unpacker.
            final FileOutputStream output = new FileOutputStream(tempfile);
            try {
                IOUtils.write(data, output);
            } finally {
                output.close();
            }
            // Each extracted document is created through the session accessor; a count of zero or
            // less means nothing usable was found.
            final int pdfcount = getUnpacker().unpackArchive(session, tempfile, new IDocumentCreator() {
                public Document createDocument(Session session) throws DocumentStoreException {
                    return getBaseservice().getSessionAccessor().createDocument(session);
                }
            });
            if (pdfcount <= 0) {
                throw new DocumentStoreException(messageSource.getMessage("upload.error.invalidextension", request));
            }
            saveSessionIfNeeded(session, request);
        } finally {
            tempfile.delete();
        }
    }

    /**
     * Upload a file content into the summary slot of the session.
     *
     * Curl-Call for testing
     *
     * curl -v -k -F file="@test.txt;type=text/html" --user 1234:{pw_from_config} -X POST "https://localhost:8081/insign/configure/uploadsummary?sessionid=551ef231-892e-4fec-9223-c2b80cb0039d"
     */
    @ApiOperation("Lädt die Summary in eine bereits konfigurierte Session")
    @RequestMapping(value = "/uploadsummary", method = { RequestMethod.GET, RequestMethod.POST }, consumes = "multipart/form-data", produces = "text/html")
    @ResponseStatus(value = HttpStatus.OK, reason = "{\"success\":\"Dokument erfolgreich empfangen\"}")
    @Secured("CONTENT_OWNER")
    public void uploadsummary(@RequestParam("sessionid") Session session, @RequestParam(value = "foruser", required = false) String foruser, @RequestParam("file") MultipartFile file,
            MultipartHttpServletRequest request) throws Exception {
        // Reads the uploaded file as text in chunks of 10,000 characters with the platform's
        // default charset and stores it as the session summary. Any failure is logged and rethrown
        // wrapped as "error".
        try {
            if (file == null) {
                throw new DocumentStoreException(messageSource.getMessage("upload.error.missingfile", request));
            }

            char[] data = new char[10000];
            InputStreamReader reader = new InputStreamReader(file.getInputStream());
            StringBuffer summary = new StringBuffer();
            int read;
            while ((read = reader.read(data)) > 0) {
                summary.append(data, 0, read);
            }
            session.setSummary(summary.toString());

        } catch (final Exception e) {
            Log.jlog.error(e);
            throw new Exception("error", e);
        }
    }

    /**
     * Redirect to CallBackURL
     *
     * Curl-Call for testing
     *
     * curl -v -k --user 1234:{pw_from_config} -X POST "https://localhost:8081/insign/configure/closesession?sessionid=551ef231-892e-4fec-9223-c2b80cb0039d"
     *
     * @param session
     */
    @ApiOperation("Erzeugt einen Redirect zur CallBack URL")
    @RequestMapping(value = "/closesession", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public RedirectView closesession(@NotEmpty @RequestParam("sessionid") Session session, HttpServletRequest request) throws Exception {
        // Redirects to the client callback URL and marks the session closed, persisting it only
        // with balancing active.
        Log.jlog.info("Close Session '" + session.getId() + "'");
        String callbackURL = getBaseservice().getClientCallbackUrl(session, request);
        // Example: a callback ending in "?id=#sessionid#" becomes "?id=abc". replaceAll reads the
        // pattern as a regular expression, which here has no special characters.
        callbackURL = callbackURL.replaceAll("#sessionid#", session.getId());

        session.setProcessStep(ProcessStepEventIDs.close.toString());
        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Persist session for cluster " + session.getId());
            sessionAccessor.saveSession(session.getId());
        }
        Log.jlog.debug("callbackURL " + callbackURL);
        return new RedirectView(callbackURL, isCallBackRelative(callbackURL));
    }

    // A URL starting with "." or "/" is redirected relative to the application context. For
    // example, "/index" is relative, while an absolute http URL is not.
    protected boolean isCallBackRelative(String callbackURL) {
        return callbackURL != null && (callbackURL.startsWith(".") || callbackURL.startsWith("/"));
    }

    @ApiOperation("Löst einen Redirect zur CallBack URL aus. Weiterhin wird setSucessfullyCompleted auf true gesetz sofern unterschrieben wurde.")
    @RequestMapping(value = "/beenden", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public RedirectView sessionbeenden(@NotEmpty @RequestParam("sessionid") Session session, HttpServletRequest request) throws Exception {
        // Ends the session: it sends the backend handout mail if a recipient is set, unpairs
        // mobiles and records whether all documents are finished. The finished server-side
        // callback fires only in that case. A failed mail is logged and does not stop the end.
        Log.jlog.info("Beende Session '" + session.getId() + "'");

        // send backend handout mail
        try {
            if (StringUtils.isNotBlank(session.getSessionConfigMutable().getBackendHandoutRecipient())) {
                mailService.sendBackgroundMail(session, session.getSessionConfigMutable().getBackendHandoutPassword(), session.getSessionConfigMutable().getBackendHandoutRecipient(),
                        session.getSessionConfigMutable().getBackendHandoutFormat(), request);
            }
        } catch (Exception exp) {
            Log.jlog.error("Sending background mail failed", exp);
        }

        unpair(session);
        // Computed once, so the completion flag and the callback decision use the same value.
        final boolean allDocumentsFinished = session.allDocumentsFinished();
        session.touch(true);
        session.setSucessfullyCompleted(allDocumentsFinished);
        session.setProcessStep(ProcessStepEventIDs.beenden.toString());
        String callbackURL = session.getCallbackURLFertigstellen();
        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Persist session for cluster " + session.getId());
            sessionAccessor.saveSession(session.getId());
        }
        if (allDocumentsFinished) {
            final String serverSideCallBackURL = getBaseservice().getServerSideCallbackUrl(session, request);
            serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);
        }
        // A blank finish callback becomes "", which RedirectView takes relative to the context.
        callbackURL = StringUtils.isBlank(callbackURL) ? "" : callbackURL;
        Log.jlog.debug("callbackURL " + callbackURL);
        if (embeddedMode) {
            baseservice.terminateWifidirect();
        }

        // Dualscreen is stopped last, just before the redirect is returned.
        dualscreenService.stop(session);

        return new RedirectView(callbackURL, isCallBackRelative(callbackURL));
    }

    @ApiOperation("Entfernt die aktuelle SessionID aus der Liste der Sessions die abgebrochen werden. Führt einfache Integritätschecks durch.")
    @RequestMapping(value = "/initialCheck", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    @ResponseBody
    public JSONInitialCheckResult initialCheck(@NotEmpty @RequestParam("sessionid") String sessionid, HttpServletRequest request) throws Exception {
        // Withdraws a pending cancel for the session, found either through an extern token or by
        // the plain session id. A token-based access to a session that is no longer extern, unless
        // the token allows sync editing, asks the client to show the error page.
        final JSONInitialCheckResult ret = new JSONInitialCheckResult();
        ret.setError(0);
        ret.setMessage("OK");
        ret.setRedirectToErrorPage(false);
        ExternTokenData tokendata = sessionAccessor.getSessiondao().findExternTokenData(sessionid);
        if (tokendata != null) {
            synchronized (cancelSet) {
                cancelSet.remove(tokendata.getSessionid());
            }
            final Session session = sessionAccessor.getSession(tokendata.getSessionid());
            if (session != null && !session.isExtern() && !tokendata.isSyncEdit()) {
                ret.setRedirectToErrorPage(true);
                ret.setMessage("Zugang über Extern-Token obwohl Session nicht mehr extern");
            }
        } else {
            synchronized (cancelSet) {
                cancelSet.remove(sessionid);
            }
        }
        return ret;
    }

    // Marks a session as cancelled and not successfully completed, after unpairing its mobiles. It
    // reloads the session under its semaphore; an unknown id returns quietly.
    public void cancelSession(String sessionid) {

        Session session = baseservice.getSession(sessionid);
        if (session == null)
            return;

        synchronized (baseservice.getSemaphore(session.getId())) {
            session = baseservice.getSession(session.getId());

            Log.jlog.info("Fertig mit Session '" + session.getId() + "'");
            unpair(session);
            session.setProcessStep(ProcessStepEventIDs.abbrechen.toString());
            session.setSucessfullyCompleted(false);

            if (balancingCookieHelper.isBalancingActive()) {
                Log.jlog.debug("Persist session for cluster " + session.getId());
                sessionAccessor.saveSession(session.getId());
            }
        }
    }

    @ApiOperation("Löst einen Redirect zur CallBack URL aus. Weiterhin wird setSucessfullyCompleted auf false gesetzt.")
    @RequestMapping(value = "/fertig", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public RedirectView sessionabbrechen(@NotEmpty @RequestParam("sessionid") Session session, @RequestParam(value = "gdprDeclined", required = false) boolean gdprDeclined, HttpServletRequest request)
            throws Exception {
        // Schedules the actual cancel after cancelDelay seconds and redirects right away. The
        // redirect goes to the extern summary page, the client callback or the extern user's own
        // callback. Dualscreen is stopped before returning.
        synchronized (baseservice.getSemaphore(session.getId())) {

            session = baseservice.getSession(session.getId());

            final String sessionid = session.getId();
            session.getSessionConfigMutable().setDsgvoDeclinedBerater(gdprDeclined);

            final Calendar c = Calendar.getInstance();
            // Example: cancelDelay 30 schedules the cancel 30 seconds from now.
            c.add(Calendar.SECOND, cancelDelay);

            // Added while the session semaphore is held. The timer task and initialCheck read and
            // change the same set under the set's own lock.
            synchronized (cancelSet) {
                cancelSet.add(sessionid);
            }

            // cancel the session after the delay unless initialCheck removed it from the cancel set
            final Timer timer = new Timer("cancelSessionThread", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Removing inside the lock makes check-and-remove atomic against initialCheck,
                    // so only whichever side removes the id acts on it.
                    final boolean doCancel;
                    synchronized (cancelSet) {
                        doCancel = cancelSet.remove(sessionid);
                    }
                    if (doCancel) {
                        cancelSession(sessionid);
                    }
                    // Each call creates its own daemon timer thread; cancelling the timer after
                    // the run ends that thread.
                    timer.cancel();
                }
            }, c.getTime());

            String callbackURL = "";

            AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
            // Extern users without single sign-on return to the extern summary page for the
            // session in their token; everyone else gets the client callback.
            if (externUSER != null && !externUSER.getExternTokenData().getSingleSignOnEnabled()) {
                baseservice.trySettingBaseUrl(request);
                final String uri = UriComponentsBuilder.fromUriString(getBaseservice().getBaseURL() + "/extern/summary").queryParam("sessionid", externUSER.getExternTokenData().getSessionid()).build().toString();
                callbackURL = uri;
            } else {
                callbackURL = getBaseservice().getClientCallbackUrl(session, request);
            }

            // An extern user entry with its own non-blank callback URL overrides both choices
            // above.
            if (externUSER != null) {
                final String currUserid = externUSER.getExternTokenData().getUserid();
                final ExternUser externUser = session.findExternUser(currUserid);
                if (externUser != null && StringUtils.isNotBlank(externUser.getCallbackURL())) {
                    callbackURL = externUser.getCallbackURL();
                }
            }

            if (embeddedMode) {
                Log.jlog.debug("Terminate Wifi-Direct");
                baseservice.terminateWifidirect();
            }
            callbackURL = StringUtils.isBlank(callbackURL) ? "" : callbackURL;
            Log.jlog.debug("callbackURL " + callbackURL);

            dualscreenService.stop(session);

            return new RedirectView(callbackURL, isCallBackRelative(callbackURL));
        }
    }

    // Removes temporary mobile pairings when a session ends. With temporary adviser pairing, all
    // mobiles of the session owner go. Single-user sessions drop all temporary mobiles of the
    // session, and multi-user sessions only those of the current extern user, if any.
    protected void unpair(Session session) {
        AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();

        SessionConfigMutable sessionConfig = session.getSessionConfigMutable();
        if (BooleanUtils.isTrue(sessionConfig.getBeraterPairingTemporary())) {
            userAccessor.removeAllMobiles(session.getUser());
        }

        if (!session.isMultipleUsers()) {
            Log.jlog.debug("Mobile de-pairing ExternUser.");
            getPairingStore().unpairTemporaryMobiles(session.getId());
        } else {
            if (externUSER != null) {
                final String userid = externUSER.getExternTokenData().getUserid();
                if (getPairingStore().unpairTemporaryMobilesforUser(userid, session.getId())) {
                    Log.jlog.debug("Mobile unpaired for ExternUser: " + userid);
                } else {
                    Log.jlog.debug("NOTHING unpaired for ExternUser: " + userid);
                }
            } else {
                Log.jlog.debug("NOTHING UNPAIRED!!! NO ExternUser found");
            }
        }
        if (embeddedMode) {
            baseservice.terminateWifidirect();
        }
    }

    @ApiOperation("Löst eventuell vorhandene Wifi-Direct-Verbindungen")
    @RequestMapping(value = "/terminateWifiDirect", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    public JSONBasicResult terminateWifiDirect() {
        // Terminates Wifi-Direct connections in embedded mode and answers ok in every mode.
        final JSONBasicResult ret = new JSONBasicResult();
        if (embeddedMode) {
            baseservice.terminateWifidirect();
        }
        ret.setError(0);
        ret.setMessage("ok");
        return ret;
    }

    /**
     * Aktiviert/deaktiviert WifiDirect.
     * 
     * curl -k --user 1234:{pw_config} -X POST "https://localhost:8081/insign/configure/activateWifiDirect?activate=false"
     *
     * @param activate
     */
    @ResponseBody
    @ApiOperation("Löst eventuell vorhandene Wifi-Direct-Verbindungen")
    @RequestMapping(value = "/activateWifiDirect", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public JSONBasicResult activateWifiDirect(@RequestParam("activate") boolean activate) {
        // In embedded mode the base service's result is returned; otherwise the call does nothing
        // and answers OK.
        JSONBasicResult ret;
        if (embeddedMode) {
            ret = baseservice.activateWifidirect(activate);
        } else {
            ret = new JSONBasicResult();
            ret.setMessage("OK");
            ret.setError(0);
        }
        return ret;
    }

    @ResponseBody
    @ApiOperation("Gibt Infos über den Status von WifiDirect zurück")
    @RequestMapping(value = "/wifiDirectInfo", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public WifiDirectInfo getWifiDirectInfo() {
        // Outside embedded mode the answer reports Wifi-Direct as not activatable and inactive,
        // with error 1.
        WifiDirectInfo ret;
        if (embeddedMode) {
            ret = baseservice.getWifiDirectInfo();
        } else {
            ret = new WifiDirectInfo();
            ret.setCanBeActivated(false);
            ret.setActive(false);
            ret.setError(1);
        }
        return ret;
    }

    @ApiOperation("Löst einen Redirect zur CallBack URL aus. Die Session wird nicht gelöscht!")
    @RequestMapping(value = "/failureredirect", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public RedirectView redirectonfailure(@RequestParam(value = "sessionid", required = false) Session session, HttpServletRequest request) {
        // Marks the session with touch(false) and redirects to its client callback without
        // changing its state.
        session.touch(false);
        Log.jlog.warn("Failure redirect");
        String callbackUrl = getBaseservice().getClientCallbackUrl(session, request);
        return new RedirectView(callbackUrl, isCallBackRelative(callbackUrl));
    }

    /**
     * @deprecated The method to delete sessions from memory is deprecated and will be removed in future releases!
     */
    @Deprecated
    @ApiOperation("Die Session wird aus dem Speicher entfernt und nicht vorher persistiert.")
    @RequestMapping(value = "/deletesession", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public void deletesession(@RequestParam("sessionid") Session session) throws Exception {
        // Only logs a deprecation warning; the session is left untouched.
        Log.jlog.warn("The method to delete sessions from memory is deprecated and will be removed in future releases!");
    }

    @ApiOperation(value = "Die Session wird resettet, d.h. alle Unterschriften und gelesen stati werden zurückgesetzt.", tags = { "publicapi" })
    @RequestMapping(value = "/restartsession", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public RedirectView restartsession(@RequestParam("sessionid") Session session) throws Exception {
        Log.jlog.info("Restart Session '" + session.getId() + "'");
        // Reset errors are swallowed, so the redirect to the context-relative index page happens
        // in every case.
        try {
            getBaseservice().getSessionAccessor().resetSession(session);
        } catch (final Exception e) {
            // Fehler beim Zurücksetzen werden ignoriert
        }
        return new RedirectView("/index?sessionid=" + session.getId(), true);
    }

    @ApiOperation(value = "Die Signaturen in allen Dokumenten einer Session werden zurückgesetzt.", tags = { "publicapi" })
    @RequestMapping(value = "/resetsignatures", method = { RequestMethod.GET, RequestMethod.POST }, consumes = "application/json", produces = "application/json")
    @ResponseBody
    @Secured({ "CONTENT_OWNER" }) // inSignController nicht erlauben.
    public JSONResult resetSignatures(@RequestParam("sessionid") Session session, @RequestParam(value = "docid", required = false) String docid) throws Exception {
        // With a docid naming an existing document, only that document's signatures are cleared;
        // otherwise all signatures in the session are. Under a handout duty, a document still
        // needing signatures makes the handout due again; per document, this applies only to a
        // must-be-read document.
        Log.jlog.info("Resetting all signatures for session '" + session.getId() + "'");
        if ((docid != null) && (session.getDocument(docid) != null)) {
            Log.jlog.info("Resetting all signatures for doc '" + docid + "'");
            final Document doc = session.getDocument(docid);
            doc.clearSignatures();
            if (session.getSessionConfigMutable().isAushaendigenPflicht()) {
                if (doc.getNumberOfSignaturesNeededWithOptional() > 0) {
                    if (doc.isMustberead()) {
                        session.setSessionAusgehaendigtOriginal(false);
                    }
                }
            }
        } else {
            Log.jlog.info("Resetting all signatures for session '" + session.getId() + "'");
            session.deleteAllSignatures();
            if (session.getSessionConfigMutable().isAushaendigenPflicht()) {
                boolean erneutAushaendigen = false;
                for (final Document doc : session.getDocumentList()) {
                    if (doc.getNumberOfSignaturesNeededWithOptional() > 0) {
                        erneutAushaendigen = true;
                        break;
                    }
                }
                if (erneutAushaendigen) {
                    session.setSessionAusgehaendigtOriginal(false);
                }
            }
        }

        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    @ApiOperation(value = "Als gelöscht markierte Sessions ALLER user endgültig löschen. Kann nur vom Controller ausgelöst werden.", tags = { "publicapi", "database-maintenance" })
    @RequestMapping(value = "/cleanupdb", method = {
            RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured("ROLE_INSIGN_CONTROLLER")
    public void cleanUpDB() {
        // Each session found by findDeletedSessions is removed from the session store.
        Collection<SessionInfo> list = getBaseservice().getSessionAccessor().findDeletedSessions(null);
        for (final SessionInfo entry : list) {
            getBaseservice().getSessionAccessor().removeFromSessionStore(entry.getSessionid());
        }
    }

    @ApiOperation(value = "Löscht einen User und alle seine Sessions eindgültig aus der Datenbank.", tags = { "publicapi", "user-account-maintenance", "most-common-apis" })
    @RequestMapping(value = "/deleteuser", method = {
            RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE }, produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured("ROLE_INSIGN_CONTROLLER")
    public void deleteUserAndSessions(@RequestParam("user") String userid) {
        // Drops the user's sessions from the in-memory store first, then the user's mobiles, then
        // the user and sessions from the database.
        getBaseservice().getSessionAccessor().getSessionStore().removeUserSessions(userid);
        getUserAccessor().removeAllMobiles(userid);
        getBaseservice().getSessionAccessor().deleteUserAndSessions(userid);
    }

    @ApiOperation(value = "Löscht ein bestehendes Dokument, sofern dieses löschbar ist", tags = { "publicapi" })
    @RequestMapping(value = "/deletedocument", method = {
            RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE }, produces = { "application/json", "application/xml" })
    @ResponseBody
    @Secured("CONTENT_OWNER")
    public JSONBasicResult deletedocument(@RequestParam("sessionid") Session session, @RequestParam("docid") String docid) throws Exception {
        // Only documents marked deletable may be removed. Under a handout duty, a document that is
        // part of any handout is refused as well.
        final Document document = session.getDocument(docid);
        if (document.isMaybedeletedbyuser()) {
            if (session.getAusgehaendigt() != null) {
                if (session.getSessionConfigMutable().isAushaendigenPflicht()) {
                    for (final Aushaendigung aushaendigung : session.getAusgehaendigt()) {
                        if (aushaendigung.getDocids().contains(docid)) {
                            Log.jlog.error("Das ausgehändigte Dokument (Doc-Id:" + docid + ") darf nicht mehr gelöscht werden.");
                            throw new Exception("Das ausgehändigte Dokument darf nicht mehr gelöscht werden!");
                        }
                    }
                }
            }
            session.removeDocument(document);
            JSONBasicResult ret = new JSONBasicResult();
            ret.setError(0);
            ret.setMessage("OK");
            return ret;
        } else {
            throw new AccessException("document.error.delete");
        }
    }

    @ApiOperation(value = "Liefert die Version der inSign installation")
    @RequestMapping(value = "/get/version", method = { RequestMethod.POST, RequestMethod.GET }, produces = "text/plain")
    @ResponseBody
    @Secured("ROLE_INSIGN_CONTROLLER")
    public String getVersion() throws Exception {
        // Reads the Implementation-Version from the package manifest; without one, for example
        // when not run from a built jar, "no-build-version" is returned.
        String implementationVersion = Version.class.getPackage().getImplementationVersion();
        if (implementationVersion == null) {
            implementationVersion = "no-build-version";
        }
        return implementationVersion;
    }

    // Empty mixin whose @JsonFilter id links it to the logFileFilter registered in the debug
    // logging of configuredocuments and addAdditionalDocument.
    @JsonFilter("logFileFilter")
    class LogFileFilterMixIn {
    }

    // Every exception thrown by a handler in this controller is turned into a response by the base
    // service.
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public static Logger getLogger() {
        return Log.jlog;
    }

    // Sets the field with the given name among the fields declared directly on the object's
    // runtime class; inherited fields are not searched. Returns false when no field matches or
    // setting fails, for example when the value's type does not fit the field.
    private boolean setFieldValue(final Object instance, final String fieldName, final Object value) {
        try {
            for (final Field f : instance.getClass().getDeclaredFields()) {
                if (!f.getName().equals(fieldName)) {
                    continue;
                }
                f.setAccessible(true);

                f.set(instance, value);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.jlog.error(e);
            return false;
        }
    }

    // Collects the values of all fields declared directly on the object's class, static ones
    // included, skipping byte arrays. On an error the map built so far is returned.
    private Map<String, Object> getMapFromFields(Object instance) {
        final Map<String, Object> map = new HashMap<>();
        try {
            for (final Field field : instance.getClass().getDeclaredFields()) {
                if (field.getType() == byte[].class) {
                    continue;
                }
                field.setAccessible(true);
                map.put(field.getName(), field.get(instance));
            }
        } catch (Exception e) {
            Log.jlog.error(e);
        }
        return map;
    }

    /**
     * curl -k -H "Accept: Content-Type: application/xml" --user
     * 1234:{password_from_configuration} --data-binary @request-
     * addAdditionalDocument.xml -H "Content-Type: application/xml" -X POST
     * 'https://localhost:8081/insign/configure/addAdditionalDocument?sessionid=f29d7238-6255-4c0a-a712-776b24f7a12a'
     */
    @ResponseBody
    @RequestMapping(value = "/addAdditionalDocument", method = { RequestMethod.GET, RequestMethod.POST }, consumes = { "application/json", "application/xml" }, produces = { "application/json", "application/xml" })
    @ApiOperation(value = "Ein weiteres Dokument (Metainformationen) zu einer Session hinzufügen. Dies muss danach noch mittels uploaddoucment hochgeladen werden.", tags = { "publicapi" })
    @Secured("ROLE_INSIGN_CONTROLLER")
    public JSONBasicResult addAdditionalDocument(@NotNull @RequestBody JSONConfigureDocument input, @RequestParam("sessionid") Session session, HttpServletRequest request) throws Throwable {
        // Only passwords are filtered from this debug output.
        if (Log.jlog.isDebugEnabled()) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.addMixIn(Object.class, LogFileFilterMixIn.class);
            SimpleFilterProvider filter = new SimpleFilterProvider();
            // passwords are not written to the log
            filter.addFilter("logFileFilter", SimpleBeanPropertyFilter.serializeAllExcept("cryptOwnerPassword", "cryptUserPassword", "ownerPasswordForReading"));
            Log.jlog.debug("/configure/addAdditionalDocument called: " + mapper.writer(filter).writeValueAsString(input) + " full request: " + baseservice.requestToString(request));
        }

        final JSONBasicResult ret = getBaseservice().validate(input, JSONBasicResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        // The document is configured under the session semaphore, as in configuredocuments.
        synchronized (baseservice.getSemaphore(session.getId())) {
            configureSingleDocument(session, input, request);
        }
        return ret;
    }

    @ResponseBody
    @RequestMapping(value = "/adduser", method = RequestMethod.POST, consumes = { "application/json" }, produces = "application/json")
    @ApiOperation(value = "Einen neuen User für inSign anlegen. Existierende User können hierüber auch geändert werden.", tags = { "publicapi", "user-account-maintenance" })
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public JSONUserID adduser(@NotNull @RequestBody JSONUserInfo input) {
        // Creates the user if loading by id finds none. Name, email and language are always
        // overwritten, with null when the request sends none. A failure returns error 1 with the
        // message and the stack trace.
        JSONUserID ret = new JSONUserID();
        try {
            User user = userAccessor.loadUser(input.getId());
            if (user == null) {
                user = userAccessor.createUser(input.getId());
            }
            user.setFullName(input.getFullName());
            user.setEmail(input.getEmail());
            user.setLanguage(input.getLanguage());
            userAccessor.saveUser(user);
            ret.setError(0);
            ret.setMessage("OK");
            ret.setUserID(user.getId());
        } catch (final Exception e) {
            Log.jlog.error(e.getMessage(), e);
            ret.setError(1);
            ret.setMessage(e.getMessage());
            ret.setTrace(Arrays.toString(e.getStackTrace()));
        }
        return ret;
    }

    // Decodes and writes the image again through Thumbnails at scale 1.0, which keeps its pixel
    // size; the output format is left to the library.
    private byte[] transformWithExif(byte[] attachThis) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Thumbnails.of(new ByteArrayInputStream(attachThis)) //
                    .scale(1.0) //
                    .toOutputStream(baos);
            return baos.toByteArray();
        } finally {
            if (Arrays.asList(baos).get(0) != null) {
                baos.close();
            }
        }
    }

    @ApiOperation(value = "Session Callbackurl modifizieren", tags = { "publicapi" })
    @ResponseBody
    @RequestMapping(value = "/setcallbackurl", method = { RequestMethod.POST, RequestMethod.GET }, produces = { "application/json" })
    @Secured({ "CONTENT_OWNER" })
    public JSONSessionResult setcallbackurl(@RequestParam(value = "sessionid", required = true) SessionLoadable sessionLoadable, @RequestParam(value = "callbackurl", required = false) String callbackURL,
            @RequestParam(value = "callbackurlabschliessen", required = false) String callbackurlabschliessen) throws Exception {
        // A null parameter leaves that callback unchanged, and unlike configuredocuments no
        // session id is appended. An unknown session gives error 1 instead of an exception.
        JSONSessionResult ret = new JSONSessionResult();
        ret.setError(0);
        ret.setMessage("OK");

        Session session = sessionLoadable.getSession();
        if (session == null) {
            ret.setError(1);
            ret.setMessage("Session does not exist!");
            return ret;
        }
        if (callbackURL != null) {
            session.setCallbackURL(callbackURL);
        }
        if (callbackurlabschliessen != null) {
            session.setCallbackURLFertigstellen(callbackurlabschliessen);
        }
        ret.setSessionid(session.getId());
        return ret;
    }

    // Throws with the encrypted-document message, which is looked up without a request.
    private void throwEncryptionException() {
        String encrypted = messageSource.getMessage("upload.error.doc.encrypted");
        throw new IllegalArgumentException(encrypted);
    }

    // The setters replace the injected collaborators and flags; Spring controllers are singletons
    // by default, so a change affects all later requests.
    public void setClientTypeRequestMapper(ClientTypeRequestMapper clientTypeRequestMapper) {
        this.clientTypeRequestMapper = clientTypeRequestMapper;
    }

    public ClientTypeRequestMapper getClientTypeRequestMapper() {
        return clientTypeRequestMapper;
    }

    public void setDocumentParser(DocumentParser documentParser) {
        this.documentParser = documentParser;
    }

    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setSessionAccessor(SessionAccessor sessionAccessor) {
        this.sessionAccessor = sessionAccessor;
    }

    public SessionAccessor getSessionAccessor() {
        return sessionAccessor;
    }

    public void setMessageSource(IS2MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public IS2MessageSource getMessageSource() {
        return messageSource;
    }

    public PDF2BitmapProvider getPdf2BitMapProvider() {
        return pdf2BitMapProvider;
    }

    public void setPdf2BitMapProvider(PDF2BitmapProvider pdf2BitMapProvider) {
        this.pdf2BitMapProvider = pdf2BitMapProvider;
    }

    public void setDocumentAccessor(DocumentAccessor documentAccessor) {
        this.documentAccessor = documentAccessor;
    }

    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setUnpacker(ArchiveUnpacker unpacker) {
        this.unpacker = unpacker;
    }

    public ArchiveUnpacker getUnpacker() {
        return unpacker;
    }

    public void setBiproautoconfig(BiPROAutoConfigure biproautoconfig) {
        this.biproautoconfig = biproautoconfig;
    }

    public BiPROAutoConfigure getBiproautoconfig() {
        return biproautoconfig;
    }

    public void setFormautoconfig(FormFieldsAutoConfigure formautoconfig) {
        this.formautoconfig = formautoconfig;
    }

    public FormFieldsAutoConfigure getFormautoconfig() {
        return formautoconfig;
    }

    public void setUploadHelper(UploadHelper uploadHelper) {
        this.uploadHelper = uploadHelper;
    }

    public UploadHelper getUploadHelper() {
        return uploadHelper;
    }

    public void setDocumentTypeDetector(DocumentTypeDetector documentTypeDetector) {
        this.documentTypeDetector = documentTypeDetector;
    }

    public DocumentTypeDetector getDocumentTypeDetector() {
        return documentTypeDetector;
    }

    // Read by configuredocuments as the fallback for externEnabled when the request leaves it
    // null.
    public boolean isExternEnabled() {
        return externEnabled;
    }

    public void setExternEnabled(boolean externEnabled) {
        this.externEnabled = externEnabled;
    }

    public boolean isExternUploadEnabled() {
        return externUploadEnabled;
    }

    public void setExternUploadEnabled(boolean externUploadEnabled) {
        this.externUploadEnabled = externUploadEnabled;
    }

    public boolean isExternPhotoUploadEnabled() {
        return externPhotoUploadEnabled;
    }

    public void setExternPhotoUploadEnabled(boolean externPhotoUploadEnabled) {
        this.externPhotoUploadEnabled = externPhotoUploadEnabled;
    }

    // When false, controllers must upload into documents created by the configure call.
    public boolean isAllowDocumentsAfterConfiguration() {
        return allowDocumentsAfterConfiguration;
    }

    public void setAllowDocumentsAfterConfiguration(boolean allowDocumentsAfterConfiguration) {
        this.allowDocumentsAfterConfiguration = allowDocumentsAfterConfiguration;
    }

    public void setServerSideCallback(ServerSideCallback serverSideCallback) {
        this.serverSideCallback = serverSideCallback;
    }

    public ServerSideCallback getServerSideCallback() {
        return serverSideCallback;
    }

    public void setPairingStore(PairingStore pairingStore) {
        this.pairingStore = pairingStore;
    }

    public PairingStore getPairingStore() {
        return pairingStore;
    }

    // Exposes the configuration that getproperties filters.
    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public void setDocumentService(InSignDocumentService documentService) {
        this.documentService = documentService;
    }

    public InSignDocumentService getDocumentService() {
        return documentService;
    }

    public void setConfigureSessionValidator(IConfigureSessionValidator configureSessionValidator) {
        this.configureSessionValidator = configureSessionValidator;
    }

    // Exposes the accessor that addDefaultQESSigField uses to fill signature data from a config.
    public SignatureAccessor getSignatureAccessor() {
        return signatureAccessor;
    }
}
