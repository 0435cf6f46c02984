/*
 * Serves the read-mostly REST endpoints of signing sessions under /get: session lists, document
 * metadata, session status and check-status reports, an HTML summary, single-document and ZIP
 * downloads, and a few writes such as display names and handover records. Many handlers lock the
 * per-session semaphore from the base service and then re-read the session inside that lock, so
 * every read and write in the block works on the current session instance. Per-document JSON comes
 * from getDocumentInfo and getDocumentStatusInfo, which combine page ratios, QES-dependent flags
 * and signature-field positions taken from the sorted signature annotations. The only mutable
 * state the controller keeps itself is editAllowedMap, a 30-minute cache of extern edit
 * permissions. Any exception a handler throws is passed on to the base service by
 * handleExceptions.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.AccessException;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.annotation.AnnotationProcessor;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.StatusData;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.MailDataFactory;
import de.is2.sign.service.model.accessor.QESAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.nonpersist.QESDataContainer;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONAushaendigungResult;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCheckStatusResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONDelivery;
import de.is2.sign.service.rest.json.JSONDocumentData;
import de.is2.sign.service.rest.json.JSONDocumentDataStatus;
import de.is2.sign.service.rest.json.JSONDocumentInfo;
import de.is2.sign.service.rest.json.JSONDocumentRef;
import de.is2.sign.service.rest.json.JSONExternUserInfo;
import de.is2.sign.service.rest.json.JSONGWGInfo;
import de.is2.sign.service.rest.json.JSONPageRatio;
import de.is2.sign.service.rest.json.JSONProgressResult;
import de.is2.sign.service.rest.json.JSONQESStatus;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionDisplay;
import de.is2.sign.service.rest.json.JSONSessionIDList;
import de.is2.sign.service.rest.json.JSONSessionInfoResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.sign.service.rest.json.JSONSessionsResult;
import de.is2.sign.service.rest.json.JSONSignatureFieldStatus;
import de.is2.sign.service.rest.json.JSONSignaturePositionStatus;
import de.is2.sign.service.rest.json.JSONSummaryResult;
import de.is2.sign.service.rest.json.JSONTransaktionsnummerResult;
import de.is2.sign.service.rest.json.JSONUserID;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.IOUtil;
import de.is2.sign.util.ServletHelper;
import de.is2.sign.utils.KeystoreUtils;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.bouncycastle.util.encoders.Base64;
import org.dozer.DozerBeanMapper;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/get")
public class InSignService
{
	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;
	
	@Autowired
	@Qualifier("inSignDocumentService")
	private InSignDocumentService documentService;
	
	@Autowired
	@Qualifier("documentAccessor")
	protected DocumentAccessor documentAccessor;
	
	@Autowired
	@Qualifier("documentParser")
	protected DocumentParser documentParser;
	
	@Autowired
	private DozerBeanMapper dozerBeanMapper;
	
	/**
	 * Central collaborator: it provides the per-session semaphores, the session accessor,
	 * validation of request and response objects, security info and exception handling.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;
	
	
	@Autowired
	@Qualifier("typeIconMapper")
	private TypeIconMapper typeIconMapper;
	
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;
	
	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;
	
	/**
	 * Chooses the file name that getDocument offers: the document display name when true, the
	 * uploaded file name when false.
	 */
	@Value("${mail.usedocumentdisplayname}")
	private boolean useDisplayName;
	
	/**
	 * Used as the start of the Content-Disposition header in getDocument, followed by
	 * ;filename="...".
	 */
	@Value("${document.contentdisposition}")
	private String documentContentDisposition;
	
	/**
	 * Time zone ID used for the timestamp in ZIP download names and for the date and time columns
	 * of the session lists built from a user. TimeZone.getTimeZone falls back to GMT for an
	 * unknown ID.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;	
	
	@Autowired
	@Qualifier("annotationProcessor")
	private AnnotationProcessor annotationProcessor;
	
	@Autowired
	@Qualifier("signEngine")
	protected ISignEngine signengine;

	@Autowired
	@Qualifier("readableDateFormatterFactory")
	private ReadableDateFormatterFactory readableDateFormatterFactory;
	
	@Autowired
	@Qualifier("documentTypeDetector")
	private DocumentTypeDetector documentTypeDetector;
	
	/**
	 * Supplies the cached database version and the application version that are put into both
	 * document-data responses.
	 */
	@Autowired
	@Qualifier("databaseMigration")
	DatabaseMigration migrator;
	
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;
	
	@Autowired
	@Qualifier("mailDataFactory")
	private transient MailDataFactory mailDataFactory;
	/**
	 * Remembers per session, document and extern user whether extern editing was allowed, for 30
	 * minutes after the last write. The key is session id + document id + extern user name, or an
	 * empty name if there is no extern user. getDocumentInfo reads it only through getIfPresent,
	 * which never calls the loader, so a missing entry shows up as null and not as FALSE.
	 */
	private transient Cache<String, Boolean> editAllowedMap = CacheBuilder.newBuilder().expireAfterWrite(30,TimeUnit.MINUTES).build(new CacheLoader<String, Boolean>() {
		@Override
		public Boolean load(String key)
		{
			return Boolean.FALSE;
		}
	});


	/**
	 * Runs once after injection and logs the absolute path of the JVM working directory.
	 */
	@PostConstruct
	protected void logPropertiesLocations()
	{
		Log.jlog.info("The current directory is: "+new File(".").getAbsolutePath());
	}
	
	/**
	 * Date request parameters are parsed with the pattern day.month.four-digit-year. Because
	 * allowEmpty is false, an empty date string is rejected and not bound as null.
	 */
	@InitBinder
    public void initBinder(WebDataBinder binder) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, false));
    }

	@DocumentedType("Dokumentprogress mit ID zurückgeben (wählbar ob das original oder das signierte)")
	@ResponseBody
	@RequestMapping(value = "/documentprogress", method = RequestMethod.POST, consumes = { "application/json", "application/xml" }, produces = { "application/json", "application/xml" })
	@Secured("CONTENT_OWNER")
	public JSONProgressResult getDocumentProgress(@RequestBody JSONDocumentRef docref) throws Exception 
	{
		// validate checks the incoming reference and returns a result of the requested type. A
		// non-zero error code means the reference failed validation, and the result is returned
		// unchanged without touching any document.
		JSONProgressResult ret = getBaseservice().validate(docref,JSONProgressResult.class);
		if(ret.getError()!=0)return ret;

		// The document is looked up by session id and document id through the accessor. This
		// handler takes no session lock.
		Document document = getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(),docref.getSessionid(),docref.getDocid());
		
		// The progress value comes from the document's storage object.
		ret.setProgressprecent(document.getDocumentStorage().getProgress());
		
		getBaseservice().validate(ret);
		return ret;
	}

	@DocumentedType("Übersichtsdokument")
	@RequestMapping(value="/summary", method=RequestMethod.GET, produces="text/html")
	@Secured("CONTENT_OWNER")
	public void getSummary(@NotEmpty @RequestParam("sessionid") Session session,
						   HttpServletResponse resp) throws Exception {
		// The session bound from the request parameter may be an older instance. The semaphore
		// serializes work on this session id, and the re-read inside the lock gets the current
		// instance.
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = baseservice.getSessionAccessor().getSession(session.getId());
			String summary = session.getSummary();
			// A null or empty summary leaves the response without a body or content type; only a
			// non-empty summary is written as UTF-8 HTML and flushed.
			if (summary != null && summary.length() > 0) {
				resp.setContentType("text/html");
				resp.getOutputStream().write(summary.getBytes("UTF-8"));
				resp.flushBuffer();
			}
		}
	}
	
	@DocumentedType(value="Zusätzliche Infos über eine externe Session", publicapi=false)
	@ResponseBody
	@RequestMapping(value="/externInfos", method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured(value = {"CONTENT_OWNER","CONTENT_DENIE_CUSTOMER" })
	public List<JSONExternUserInfo> getExternInfos(@NotEmpty @RequestParam("sessionid") SessionLoadable sessionload,
												@RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
												 Locale locale) throws Exception
	{
		List<JSONExternUserInfo> userInfo = new ArrayList<JSONExternUserInfo>();
		// The first getSession call only provides the id for the semaphore. The second call inside
		// the lock provides the instance that is read.
		Session session = sessionload.getSession();
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = sessionload.getSession();
			
			Set<ExternUser> ex = session.getExternUserList();
			for(ExternUser user: ex)
			{
				JSONExternUserInfo info = new JSONExternUserInfo();
				// The extern user is shown by e-mail recipient when one is set and by SMS
				// recipient otherwise.
				info.setExternUser(user.getRecipient()!=null ? user.getRecipient() : user.getRecipientsms());
				info.setOrderNumber(user.getOrderNumber());
				info.setVorgangfertig(user.getVorgangfertig());
				userInfo.add(info);
			}
		}
		return userInfo;
	}
	
	@DocumentedType(value="Liste aller Vorgänge", publicapi=false)
	@ResponseBody
	@RequestMapping(value="/sessions", method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured(value = {"CONTENT_OWNER","CONTENT_DENIE_CUSTOMER" })
	public JSONSessionsResult getSessions (@NotEmpty @RequestParam("sessionid") Session session, Locale locale) throws Exception
	{
		// The list is built from the owner of the given session before the lock is taken. The lock
		// only covers reading the owner's full name from the re-read session.
		JSONSessionsResult output = getVorgangList(session, locale);
		
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = baseservice.getSessionAccessor().getSession(session.getId());
			output.setFullName(userAccessor.getUser(session.getUser()).getFullName());
		}
		output.setError(0);
		output.setMessage("OK");

		getBaseservice().validate(output);
		return output;
	}
	
	@DocumentedType(value="Liste aller Vorgänge zu einem User.", publicapi=true)
	@ResponseBody
	@RequestMapping(value="/usersessions", method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured("ROLE_INSIGN_CONTROLLER")
	public JSONSessionsResult getSessions (@NotEmpty @DocumentedType("User zu dem alle Vorgänge ausgegeben werden sollen.") @RequestParam("user") String user, Locale locale) throws Exception
	{
		// A null session makes getVorgangList take the date and time patterns from the message
		// source and not from a session configuration.
		JSONSessionsResult output = getVorgangList(null, user, locale);
				
		output.setError(0);
		output.setMessage("OK");

		getBaseservice().validate(output);
		return output;
	}
	
	@DocumentedType(value="Liste der spezifizierten Vorgänge.", publicapi=true)
	@ResponseBody
	@RequestMapping(value="/querysessions", method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured("ROLE_INSIGN_CONTROLLER")
	public JSONSessionsResult getSessions (@NotEmpty @DocumentedType("Liste der sessionids zu denen Informationen geliefert werden sollen.") @RequestBody JSONSessionIDList sessionids, Locale locale) throws Exception
	{
		// Only the listed session ids are looked up. Their dates are formatted without the adviser
		// time zone; see the list-based getVorgangList.
		JSONSessionsResult output = getVorgangList(sessionids.getSessionids(), locale);

		output.setError(0);
		output.setMessage("OK");

		getBaseservice().validate(output);
		return output;
	}
	
	@DocumentedType(value="User zu einer Session ermitteln", publicapi=true)
	@ResponseBody
	@RequestMapping(value="/sessionowner", method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured("ROLE_INSIGN_CONTROLLER")
	public JSONUserID getUserForSessions (@NotEmpty @RequestParam("sessionid") String sessionid) throws Exception
	{
		JSONUserID json = new JSONUserID();
		// Looks in the in-memory session store first and asks the database only when the session
		// is not loaded there.
		Session session = getBaseservice().getSessionAccessor().getSessionStore().getSession(sessionid);
		json.setMessage("OK");
		json.setError(0);
		if(session!=null)
		{
			json.setUserID(session.getUser());
		}
		else
		{
			String sessionOwnerFromDB = getBaseservice().getSessionAccessor().getSessionOwnerFromDB(sessionid);
			if (sessionOwnerFromDB != null)
			{
				json.setUserID(sessionOwnerFromDB);
			}
			else
			{
				// Neither the store nor the database knows the id, so error 1 is returned with no
				// user id set.
				json.setMessage("Keinen User zu SessionID gefunden.");
				json.setError(1);
			}
		}
		
		return json;
	}

	@DocumentedType(value="Alle Dokumente gepackt in einer ZIP-Datei bekommen", publicapi=true)
	@RequestMapping(value = "/documents/download", method = {RequestMethod.GET,RequestMethod.POST})
	@Secured("CONTENT_OWNER")
	public void downloadDocuments(@RequestParam("sessionid") SessionLoadable sessionload,
								  @RequestParam(value = "type", required = false) String downloadtype,
								  @RequestParam(value = "mustberead", required = false) boolean mustberead,
								  @RequestParam(value = "incBioData", required = false) boolean incBioData,
								  @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
								  HttpServletResponse resp) throws Exception
	{
		Session session = sessionload.getSession();
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = sessionload.getSession();
			
			Collection<Document> filteredDocs;
			// With mustberead set, only documents flagged must-be-read go into the ZIP. Otherwise
			// the session's full document list is passed as it is.
			if(mustberead)
			{
				filteredDocs = new ArrayList<Document>();
				
				for(Document doc: session.getDocumentList())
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
			
			Date dt = new Date();
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH.mm");
			df.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
			// The name is built from the display name and customer. For example "Antrag" and
			// "Meier" give "Antrag - Meier " plus the time, customer "Meier" alone gives "Meier "
			// plus the time, and both empty give "Dokumente " plus the time. Both values must be
			// non-null for equals to work.
			String filename = session.getDisplayname().equals("") ? "" : session.getDisplayname() + " ";
			filename += session.getDisplaycustomer().equals("") ? "" : filename.equals("") ? session.getDisplaycustomer() + " " : "- " + session.getDisplaycustomer() + " ";
			filename += filename.equals("") ? "Dokumente " : "";
			// The pattern uses dots in the time, e.g. hours 10 and minutes 30 become "10.30", and
			// the time is shown in the adviser time zone.
			filename += df.format(dt);
			filename += ".zip";
			// The assembled name is then adjusted by IOUtil.makefilename before it is used in the
			// header.
			filename = IOUtil.makefilename(filename);
			
			// Headers are set before the ZIP is streamed, because once the output stream is
			// written the headers can no longer change.
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			resp.setHeader("Content-Type", "application/zip");
			ServletHelper.setNoCacheHeader(resp);
			// incBioData=true always embeds biometric data. Otherwise the session's sign-engine
			// configuration decides. The last argument is true only when type equals "form",
			// ignoring case.
			if(incBioData)
			{
				getDocumentService().getDocumentsZipped(resp.getOutputStream(), session, filteredDocs, true, "", "", true, (downloadtype!=null&&downloadtype.equalsIgnoreCase("form")));
			}
			else
			{
				getDocumentService().getDocumentsZipped(resp.getOutputStream(), session, filteredDocs, session.getSignEngineConfig().isEmbedBiometricData(), "", "", true, (downloadtype!=null&&downloadtype.equalsIgnoreCase("form")));
			}
		}
	}
	
	@DocumentedType(value="Alle Infos, ggf mit Annotationen, über die Dokumente einer Session", publicapi=false)
	@ResponseBody
	@RequestMapping(value="/documents/full" , method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONSessionData getFullDocumentData(@NotEmpty @RequestParam("sessionid") SessionLoadable sessionload,
											   @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
											   @NotEmpty @RequestParam(value = "includeAnnotations", required = false, defaultValue="false" ) boolean includeAnnotations,
											   HttpServletRequest request, HttpServletResponse resp) throws Exception
	{
		Session session = sessionload.getSession();
		JSONSessionData ret;
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = sessionload.getSession();
			ret = new JSONSessionData();
			ret.setDisplayname(session.getDisplayname());
			ret.setDisplaycustomer(session.getDisplaycustomer());
			ret.setTan(session.getTransaktionsnummer());
			// Only this full variant copies the accept-to-sign text. The by-ids variant leaves it
			// unset.
			ret.setNeedToAcceeptToSignText(session.getSessionConfigMutable().getNeedToAcceeptToSignText());
			// The public key of the BiPRO encryption certificate is sent as PEM with all newlines
			// removed, so it fits in one JSON string.
			PublicKey key = encryptor.getEncryptionCertificate().getPublicKey();
			String publicKeyAsString = keyutils.writeKeyToPem(key);
			ret.setPublickey(publicKeyAsString.replace("\n", ""));
			
			ret.setDocuments(new ArrayList<JSONDocumentData>());
			for (Document document : session.getDocumentList())
			{
				// In bundle mode only documents flagged to be shown in the bundle are listed.
				// Otherwise every document of the session is listed.
				if(session.isBundelMode())
				{
					if(document.isShowBundelDoc())
					{
						ret.getDocuments().add(getDocumentInfo(document,session,includeAnnotations,request));
					}
				}
				else
				{
					ret.getDocuments().add(getDocumentInfo(document,session,includeAnnotations,request));				
				}
			}

			ret.setFullName(userAccessor.getUser(session.getUser()).getFullName());
			ret.setDbVersion(migrator.getCurrentDatabaseVersionCached());
			ret.setVersion(migrator.getCurrentApplicationVersion());
			ret.setAusgehaendigtOriginal(session.isAusgehaendigtOriginal());
			ret.setMailMode(session.getMaildata().getMailMode());
			ret.setError(0);
			ret.setMessage("OK");
			ServletHelper.setNoCacheHeader(resp);
			getBaseservice().validate(ret);
		}
		return ret;
	}
	
	@DocumentedType(value="Alle Infos, ggf mit Annotationen, über die Dokumente einer Session und mit bestimmter ID", publicapi=false)
	@ResponseBody
	@RequestMapping(value="/documents/by/ids" , method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONSessionData getFullDocumentDataByIds(@NotEmpty @RequestParam("sessionid") SessionLoadable sessionload,
											   @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
											   @NotEmpty @RequestParam(value = "includeAnnotations", required = false, defaultValue="false" ) boolean includeAnnotations,
											   @NotEmpty @RequestParam(value = "ids", required = true) String docIds, 
											   HttpServletRequest request, HttpServletResponse resp) throws Exception
	{
		// The ids are split on commas with no trimming. For example "a,b" matches documents a and
		// b, but "a, b" looks for " b" and so finds only a.
		String [] ids = docIds.split(",");
		Session session = sessionload.getSession();
		JSONSessionData ret;
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = sessionload.getSession();
			ret = new JSONSessionData();
			ret.setDisplayname(session.getDisplayname());
			ret.setDisplaycustomer(session.getDisplaycustomer());
			ret.setTan(session.getTransaktionsnummer());
			PublicKey key = encryptor.getEncryptionCertificate().getPublicKey();
			String publicKeyAsString = keyutils.writeKeyToPem(key);
			ret.setPublickey(publicKeyAsString.replace("\n", ""));
			
			ret.setDocuments(new ArrayList<JSONDocumentData>());
			// Output order follows the session's document list, not the order of the requested
			// ids. An id given twice adds that document twice.
			for (Document document : session.getDocumentList())
			{
				for(String id: ids)
				{
					if(document.getId().equals(id))
					{
						ret.getDocuments().add(getDocumentInfo(document,session,includeAnnotations,request));
					}
				}
			}
			ret.setFullName(userAccessor.getUser(session.getUser()).getFullName());
			ret.setDbVersion(migrator.getCurrentDatabaseVersionCached());
			ret.setVersion(migrator.getCurrentApplicationVersion());
			ret.setAusgehaendigtOriginal(session.isAusgehaendigtOriginal());
			ret.setMailMode(session.getMaildata().getMailMode());
			ret.setError(0);
			ret.setMessage("OK");
			ServletHelper.setNoCacheHeader(resp);
			getBaseservice().validate(ret);
		}
		return ret;
	}
	
	@DocumentedType(value="Alle Infos über eventuell vorhandene Ausweisfotos für die Session anfordern", publicapi=true)
	@ResponseBody
	@RequestMapping(value="/documents/gwg" , method={RequestMethod.GET,RequestMethod.POST}, produces={"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONGWGInfo getGWGInfos(@NotEmpty @RequestParam("sessionid") SessionLoadable sessionload,
											   @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
											   HttpServletRequest request) throws Exception
	{
		Session session = sessionload.getSession();
		JSONGWGInfo ret;
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = sessionload.getSession();
			ret = new JSONGWGInfo();
			// The document with id "GWGFile" holds the ID photos. Its whole file is returned
			// Base64-encoded.
			Document doc = session.getDocument("GWGFile");
			if(doc != null)
			{
				ret.setDocument(new String(Base64.encode(doc.getDocumentStorage().getFileImage())));
				// More than one page is taken to mean that all images are present. A single-page
				// file reports false.
				ret.setHasAllImages(doc.getNumberOfPages()>1);
			}
			else
			{
				ret.setDocument(null);
				ret.setHasAllImages(false);
			}
			ret.setSessionCompleted(session.isAbgeschlossen());
			ret.setError(0);
			ret.setMessage("ok");
		}
		return ret;
	}
	

	
	
	@DocumentedType("Setze Displayname und Displaycustomer für eine Session")
	@RequestMapping(value = "/setDisplay", method = {RequestMethod.GET,RequestMethod.POST,RequestMethod.PUT}, consumes = {"application/json", "application/xml"}, produces = {"application/json", "application/xml"})
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult setDisplay(@RequestParam("sessionid")Session session, @RequestBody @NotNull JSONSessionDisplay input) throws Exception
	{
		// An invalid display payload is returned with its error before the session is locked or
		// changed.
		JSONBasicResult ret = getBaseservice().validate(input,JSONBasicResult.class);
		if(ret.getError()!=0)return ret; 
			synchronized (baseservice.getSemaphore(session.getId()))
			{
				// Both display values are replaced under the session lock. A null in the input is
				// written through as it stands.
				session = baseservice.getSessionAccessor().getSession(session.getId());
				session.setDisplaycustomer(input.getDisplaycustomer());
				session.setDisplayname(input.getDisplayname());
			}
		// touch runs after the lock is released, on the instance that was re-read inside it.
		session.touch(true);
		getBaseservice().validate(ret);
		
		return ret;
	}
	
	/**
	 * Uses the owner of the given session as the user to list. The session must not be null here.
	 */
	protected JSONSessionsResult getVorgangList(Session session, Locale locale) throws Exception
	{
		return getVorgangList(session, session.getUser(), locale);
	}
	
	/**
	 * Lists every session found for the user, formats each entry, and sorts the list with the
	 * newest modification first. When session is null, the date and time patterns come from the
	 * message source keys vorgangsliste.dateformat and vorgangsliste.timeformat. Otherwise they
	 * come from that session's immutable configuration for the locale.
	 */
	protected JSONSessionsResult getVorgangList(Session session, String user, Locale locale) throws Exception
	{
		JSONSessionsResult ret = new JSONSessionsResult();
		Collection<SessionInfo> list = getBaseservice().getSessionAccessor().findSessions(user);
		ret.setSessions(new LinkedList<JSONSessionInfoResult>());
		// The relative formatter is created once for the whole list. The reference time for each
		// entry is taken again inside the loop.
		ReadableDateFormatter humanformatter = readableDateFormatterFactory.create(new Date());
		SimpleDateFormat dateformat = new SimpleDateFormat(session != null  ? session.getSessionConfigImmutable().getVorgangsListeDateFormat(locale) : messageSource.getMessage("vorgangsliste.dateformat", locale));		
		SimpleDateFormat timeformat = new SimpleDateFormat(session != null  ? session.getSessionConfigImmutable().getVorgangsListeTimeFormat(locale) : messageSource.getMessage("vorgangsliste.timeformat", locale));
		dateformat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
		timeformat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));

		for(SessionInfo elem:list)
		{
			Date now = new Date(); 
			// Common fields are copied by the base service's Dozer mapper. The date fields are
			// then filled by hand, because each date goes out in four forms: relative text, epoch
			// milliseconds, date and time.
			JSONSessionInfoResult jsonElement = getBaseservice().getDozerBeanMapper().map(elem,JSONSessionInfoResult.class);
			Date modified = elem.getModified();
			Date created = elem.getCreated();
			// A missing modified or created date leaves all four of its fields unset. Such entries
			// also have no timestamp for the sort below.
			if(modified!=null)
			{
				jsonElement.setModified(humanformatter.format(modified, now));
				jsonElement.setModifiedTimestamp(modified.getTime());
				jsonElement.setModifiedDate(dateformat.format(modified));
				jsonElement.setModifiedTime(timeformat.format(modified));
			}

			if(created!=null)
			{
				jsonElement.setCreated(humanformatter.format(created, now));
				jsonElement.setCreatedTimestamp(created.getTime());
				jsonElement.setCreatedDate(dateformat.format(created));
				jsonElement.setCreatedTime(timeformat.format(created));
			}
			jsonElement.setInQes(elem.getInQes());
			// The thumbnail is sent as a PNG data URI, or as an empty string when the session has
			// no thumbnail.
			jsonElement.setThumbNail((elem.getThumbNail()!=null ? "data:image/png;base64,"+DatatypeConverter.printBase64Binary(elem.getThumbNail()): ""));
			jsonElement.setError(0);
			ret.getSessions().add(jsonElement);
		}
		// Sorts by modified timestamp in descending order. For example o1=1000 and o2=2000 gives
		// signum(1000)=1, so o1 sorts after o2 and the newer entry comes first. If either
		// timestamp is null the pair compares as equal and keeps its relative order, since
		// Collections.sort is stable.
		Collections.sort(ret.getSessions(), new Comparator<JSONSessionInfoResult>() 
		{
			@Override
			public int compare(JSONSessionInfoResult o1, JSONSessionInfoResult o2)
			{
				if(o2.getModifiedTimestamp()!=null && o1.getModifiedTimestamp()!=null)
				{
					float time=Math.signum(o2.getModifiedTimestamp()-o1.getModifiedTimestamp());
					return (int)time;
				}
				return 0;
			}
		});
		return ret;
	}
	
	/**
	 * Same mapping and sorting as the user-based variant, but for an explicit list of session ids.
	 * The patterns always come from the message source, and no time zone is set on the formatters,
	 * so they use the JVM default zone.
	 */
	protected JSONSessionsResult getVorgangList(List<String> sessionids, Locale locale) throws Exception
	{
		JSONSessionsResult ret = new JSONSessionsResult();
		Collection<SessionInfo> list = getBaseservice().getSessionAccessor().findSessions(sessionids);
		ret.setSessions(new LinkedList<JSONSessionInfoResult>());
		ReadableDateFormatter humanformatter = readableDateFormatterFactory.create(new Date());
		SimpleDateFormat dateformat = new SimpleDateFormat(messageSource.getMessage("vorgangsliste.dateformat", locale));		
		SimpleDateFormat timeformat = new SimpleDateFormat(messageSource.getMessage("vorgangsliste.timeformat", locale));
		

		for(SessionInfo elem:list)
		{
			Date now = new Date(); 
			JSONSessionInfoResult jsonElement = getBaseservice().getDozerBeanMapper().map(elem,JSONSessionInfoResult.class);
			Date modified = elem.getModified();
			Date created = elem.getCreated();
			if(modified!=null)
			{
				jsonElement.setModified(humanformatter.format(modified, now));
				jsonElement.setModifiedTimestamp(modified.getTime());
				jsonElement.setModifiedDate(dateformat.format(modified));
				jsonElement.setModifiedTime(timeformat.format(modified));
			}

			if(created!=null)
			{
				jsonElement.setCreated(humanformatter.format(created, now));
				jsonElement.setCreatedTimestamp(created.getTime());
				jsonElement.setCreatedDate(dateformat.format(created));
				jsonElement.setCreatedTime(timeformat.format(created));
			}
			jsonElement.setInQes(elem.getInQes());
			jsonElement.setThumbNail((elem.getThumbNail()!=null ? "data:image/png;base64,"+DatatypeConverter.printBase64Binary(elem.getThumbNail()): ""));
			jsonElement.setError(0);
			ret.getSessions().add(jsonElement);
		}
		Collections.sort(ret.getSessions(), new Comparator<JSONSessionInfoResult>() 
		{
			@Override
			public int compare(JSONSessionInfoResult o1, JSONSessionInfoResult o2)
			{
				if(o2.getModifiedTimestamp()!=null && o1.getModifiedTimestamp()!=null)
				{
					float time=Math.signum(o2.getModifiedTimestamp()-o1.getModifiedTimestamp());
					return (int)time;
				}
				return 0;
			}
		});
		return ret;
	}

	

	
	
	/**
	 * Builds the full per-document JSON used by the document-data endpoints. It reads the
	 * document's flags and signature counts, the page ratios and the QES-aware BiPRO flag, and it
	 * updates editAllowedMap when the session is extern. Annotations are computed only when
	 * includeAnnotations is true, because they need the annotation processor and the request.
	 */
	protected JSONDocumentData getDocumentInfo(Document document, Session session, boolean includeAnnotations, HttpServletRequest request) throws Exception
	{
		JSONDocumentData ret = new JSONDocumentData();
		ret.setDisplayname(document.getDisplayNameWithExtension());
		ret.setDocid(document.getId().toString());
		ret.setDocchecksum(document.calcChecksum());
		// The document name is the uploaded file name and the display name joined by a colon, e.g.
		// "antrag.pdf:Antrag".
		ret.setDocname(document.getDocumentStorage().getUploadedFileName() + ":" + document.getDisplayname());
		ret.setMustberead(document.isMustberead());
		ret.setHasbeenread(document.isHasbeenread());
		ret.setHasbeenchanged(document.isHasbeenchanged());
		ret.setHasbeenedited(document.isHasbeenedited());
		ret.setMustbesigned(document.isMustbesigned());
		ret.setHasbeensigned(document.hasBeenSigned());
		ret.setHasbeensignedRequired(document.hasBeenSignedRequired());
		ret.setHasbeensignedCompletely(document.hasBeenSignedCompletely());
		ret.setHasrequired(document.hasRequired());
		ret.setUserAusgefuellt(document.isUserAusgefuellt());
		ret.setIsbipro(isBiPro(document, session));
		ret.setUploadedByUser(document.isUploadedByUser());
		ret.setIsformular(document.isFormular());
		ret.setTypeicon(getTypeIconMapper().getTypeIconIDForDocument(document));
		// A null count of added pages is reported as 0.
		ret.setNumberOfAddedPages(document.getAddedPages()!=null ? document.getAddedPages().intValue() : 0);
		ret.setNumberofpages(document.getNumberOfPages());
		ret.setNumberOfSignatures(document.getNumberOfSignatures());
		ret.setNumberOfSignaturesNeeded(document.getNumberOfSignaturesNeeded());
		ret.setNumberOfSignaturesNeededDone(document.getNumberOfSignaturesNeededDone());
		ret.setNumberOfSignaturesNeededWithOptional(document.getNumberOfSignaturesNeededWithOptional());
		// Form filling needs allowFormEditing to be exactly TRUE, not null, and the document must
		// not be read-only.
		ret.setFormfillingallowed(document.getAllowFormEditing()!=null && document.getAllowFormEditing() == true && !document.isReadonly());
		if(document.getProduct()!=null)
		{
			ret.setProductid(document.getProduct().getId());
			ret.setProductname(document.getProduct().getDisplayname());
		}
		
		if(includeAnnotations)
		{
			ret.setAnnotations(annotationProcessor.getAnnotations(session, session.getDocument(document.getId()), session.getTransaktionsnummer(), request));
		}
		
		
		AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
		if(externUSER != null)
		{
			// An extern user may delete only documents they own, and only if the document allows
			// deletion by users. Without an extern user, the document's own flag decides alone.
			ret.setCanbedeleted(document.isMaybedeletedbyuser() && externUSER.getUsername().equals(document.getOwner()));
		}
		else
		{
			ret.setCanbedeleted(document.isMaybedeletedbyuser());
		}
		ret.setRatios(getRatios(document));
		// Defaults to true, so sessions that are not extern always report the document as editable
		// for extern users.
		boolean canBeEditedExtern = true;
		if(session.isExtern()) 
		{
			Boolean editAllowed = editAllowedMap.getIfPresent(session.getId() + document.getId().toString() + (externUSER != null ? externUSER.getUsername() : ""));
			// Extern editing is first computed from the current document state. It needs
			// allowFormEditing TRUE, a session with a single user, a document that is not
			// read-only, and no signature yet.
			canBeEditedExtern = document.getAllowFormEditing() != null && 
				document.getAllowFormEditing() == true && 
				!session.isMultipleUsers()
				&& !(document.isReadonly())
				&& !document.hasBeenSigned();
			// While the document is unsigned, a cached TRUE keeps the result true even if the rule
			// above now says false. For example, true cached earlier plus a session that has since
			// become multi-user still gives true. Once the document is signed, the cache is
			// ignored and false is stored.
			if((editAllowed != null && 
				!document.hasBeenSigned()))
					{
						canBeEditedExtern = canBeEditedExtern || editAllowed;
					}
			// Writing the entry again on each call restarts its 30-minute expiry, so an entry that
			// is read often does not expire.
			editAllowedMap.put(session.getId() + document.getId().toString() + (externUSER != null ? externUSER.getUsername() : ""), new Boolean(canBeEditedExtern));
		}
		ret.setCanbeeditedExtern(canBeEditedExtern);
		// Signable means at least one signature configuration or one existing signature is
		// present.
		ret.setCanbesigned(document.getSignatureConfigMap().size() > 0 || document.getSignatureMap().size() > 0);
		ret.setGwgImage(document.getGwgImage());
		return ret;
	}

	/**
	 * A document counts as BiPRO only when it is not QES-editable. A QES-editable document reports
	 * false even if its own BiPRO flag is set.
	 */
	private boolean isBiPro(Document document, Session session)
	{
		/**
		 * Dokumente, die QES ready sind und die selbst als BIPRO Docs definiert sind, aber ohne Signatur sind,
		 * werden als nicht bipro bekanntgemacht
		 */
		return isQESEditableDoc(document, session)?false:document.isBiPRO();
	}
	

	/**
	 * QES-editable means QES is enabled for the session and the document has no signature
	 * configuration or signature other than the QES one.
	 */
	private boolean isQESEditableDoc(Document document, Session session) 
	{
		return (QESAccessor.isQESEnabled(session) && !isCanbesignedIgnoreQES(document));
	}

	/**
	 * Returns true as soon as any signature configuration or signature has an id other than
	 * QES_SIGNATURE_ID. A document with no configurations and no signatures returns false, and so
	 * does one that holds only the QES entry.
	 */
	private boolean isCanbesignedIgnoreQES(Document document)
	{
		for(SignatureConfig conf: document.getSignatureConfigMap())
		{
			if(!QESData.QES_SIGNATURE_ID.equals(conf.getId()))
			{
				return true;
			}
		}
		for(SignatureData data: document.getSignatureMap())
		{
			if(!QESData.QES_SIGNATURE_ID.equals(data.getId()))
			{
				return true;
			}
		}
		
		return false;
	}

	

	/**
	 * Per-document part of the status response. It reuses the signature counts and the BiPRO rule
	 * from getDocumentInfo, and adds additional info and the signature fields of this one
	 * document.
	 */
	protected JSONDocumentDataStatus getDocumentStatusInfo(Document document, Session session,HttpServletRequest request) throws Exception
	{
		JSONDocumentDataStatus ret = new JSONDocumentDataStatus();
		ret.setDisplayname(document.getDisplayNameWithExtension());
		ret.setDocid(document.getId().toString());
		ret.setDocchecksum(document.calcChecksum());
		ret.setDocname(document.getDocumentStorage().getUploadedFileName() + ":" + document.getDisplayname());
		ret.setHasbeenread(document.isHasbeenread());
		ret.setHasbeenchanged(document.isHasbeenchanged());
		ret.setHasbeenedited(document.isHasbeenedited());
		ret.setHasbeensigned(document.hasBeenSigned());
		ret.setHasbeensignedRequired(document.hasBeenSignedRequired());
		ret.setHasbeensignedCompletely(document.hasBeenSignedCompletely());
		ret.setHasrequired(document.hasRequired());
		ret.setUserAusgefuellt(document.isUserAusgefuellt());
		ret.setIsbipro(isBiPro(document, session));
		ret.setNumberofpages(document.getNumberOfPages());
		ret.setNumberOfSignatures(document.getNumberOfSignatures());
		ret.setNumberOfSignaturesNeeded(document.getNumberOfSignaturesNeeded());
		ret.setNumberOfSignaturesNeededDone(document.getNumberOfSignaturesNeededDone());
		ret.setNumberOfSignaturesNeededWithOptional(document.getNumberOfSignaturesNeededWithOptional());
		ret.setAdditionalInfo(document.getAdditionalInfo());
		ret.setSignaturFieldsStatusList(createSignaturFieldsStatusList(session, document.getId(), request));
		return ret;
	}
	
	/**
	 * Maps the stored QES container with this controller's own Dozer mapper. Returns null when the
	 * session has no container, which leaves qesStatus empty in the status response.
	 */
	protected JSONQESStatus getQESStatus(Session session, HttpServletRequest request) throws Exception
	{
		QESDataContainer container = null;
		if((container = QESAccessor.loadContainer(session)) != null)
		{
			JSONQESStatus ret = getDozerBeanMapper().map(container, JSONQESStatus.class);
			return ret;
		}
		return null;
	}

	
	/**
	 * Returns one entry per page with its ratio, numbered from 1. Documents that are not PDFs get
	 * an empty list.
	 */
	protected Collection<JSONPageRatio> getRatios(Document document)
	{
		Collection<JSONPageRatio> ret = new ArrayList<JSONPageRatio>();
		if(document.getDocumentStorage().getDocumentType().isPDF())
		{
			float [] pageRatioList = null;
			
			// The ratios are computed by the document parser only when the document has none
			// stored yet. They are then cached on the document as a JSON array, so later calls
			// only need to parse them.
			if(document.getRatios()==null || document.getRatios().length()==0)
			{
				try
				{
					pageRatioList = documentParser.getPageRatio(document);
					document.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
				}
				catch (IOException e)
				{
					// On a failure while computing, the error is logged and pageRatioList stays
					// null, so the code falls through to parsing whatever the document holds.
					Log.jlog.error("error serializing pageratios",e);
				}
				catch(DocumentStoreException e)
				{
					Log.jlog.error("error serializing pageratios",e);
				}
			}
			if(pageRatioList==null)
			{
				try
				{
					// Parses the stored JSON. For example "[1.41,0.71]" gives page 1 with ratio
					// 1.41 and page 2 with ratio 0.71. A parse failure is logged and produces an
					// empty list.
					pageRatioList = new  ObjectMapper().readValue(document.getRatios(), float[].class);
				}
				catch (JsonParseException e)
				{
					Log.jlog.error("error parsing pageratios "+document.getRatios(),e);
				}
				catch (JsonMappingException e)
				{
					Log.jlog.error("error parsing pageratios "+document.getRatios(),e);
				}
				catch (IOException e)
				{
					Log.jlog.error("error parsing pageratios "+document.getRatios(),e);
				}				
			}
			
			int page = 1;
			if(pageRatioList!=null)
			{
				for(float r : pageRatioList )
				{
					JSONPageRatio jp = new JSONPageRatio();
					jp.setPage(page);
					jp.setRatio(r);
					page++;
					ret.add(jp);
				}
			}
		}
		return ret;
	}

	@DocumentedType(value="Liefert Informationen zum Status der Session", publicapi=true)
	@ResponseBody
	@RequestMapping(value = "/status", 
		method={RequestMethod.POST,RequestMethod.GET}, 
		consumes = "*/*",
		produces = {"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONSessionStatusResult getStatus(@NotEmpty @RequestParam("sessionid") Session session, HttpServletRequest request) throws Exception
	{
		JSONSessionStatusResult ret ;
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			// All counts, field states and handover data below are read from the same re-read
			// instance while the lock is held.
			session = baseservice.getSessionAccessor().getSession(session.getId());
			ret = new JSONSessionStatusResult();
			ret.setError(0);
			ret.setMessage("OK");
			ret.setSucessfullyCompleted(session.isSucessfullyCompleted());
			ret.setGdprDeclined(session.validateGdprDeclined());
			ret.setNumberOfSignatures(session.getNumberOfSignatures());
			ret.setNumberOfSignaturesFields(session.getNumberOfSignaturesNeededWithOptional());
			ret.setNumberOfMandatorySignatureFields(session.getNumberOfSignaturesNeeded());
			ret.setNumberOfMandatorySignatures(session.getNumberOfSignaturesNeededDone());
			// The optional counts are differences. For example 5 fields with 3 mandatory gives 2
			// optional fields, and 4 signatures with 3 mandatory ones done gives 1 optional
			// signature.
			ret.setNumberOfOptionalSignatureFields(session.getNumberOfSignaturesNeededWithOptional() - session.getNumberOfSignaturesNeeded());
			ret.setNumberOfOptionalSignatures(session.getNumberOfSignatures() - session.getNumberOfSignaturesNeededDone());
			ret.setSignaturFieldsStatusList(createSignaturFieldsStatusList(session, null, request));
			ret.setModifiedTimestamp(session.getLastModified().getTime());
			
			if(session.getAusgehaendigt()!=null)
			{
				// Handovers are processed in list order. A handover that is not final feeds the
				// handed-out fields, and a final one feeds the completed fields. Each matching
				// handover calls the setter again.
				for(Aushaendigung aushaendigung :session.getAusgehaendigt())
				{
					if((aushaendigung.getDocids()!=null) && (!aushaendigung.isAbschliesen()))
					{
						ret.setDocs_ausgehaendigt(aushaendigung.getDocids());
					}
					else if ((aushaendigung.getDocids()!=null) && (aushaendigung.isAbschliesen()))
					{
						ret.setDocs_abgeschlossen(aushaendigung.getDocids());		
					}
					
					if(aushaendigung.getEmail()!=null && (!aushaendigung.isAbschliesen()))
					{
						ret.setEmails_ausgehaendigt(aushaendigung.getEmail());		
					}
					else if (aushaendigung.getEmail()!=null && (aushaendigung.isAbschliesen()))
					{
						ret.setEmails_abgeschlossen(aushaendigung.getEmail());					
					}
					
					if(aushaendigung.getBestaetigtTimestamp()!=null)
					{
						ret.setAushaendigen_bestaetigt_timestamp(aushaendigung.getBestaetigtTimestamp());
					}
					
					// Each handover is also mapped to its own result and then given document
					// details built from its recorded document ids.
					JSONAushaendigungResult jsonAushaendigungResult = getDozerBeanMapper().map(aushaendigung, JSONAushaendigungResult.class);
					if (null != jsonAushaendigungResult)
					{
						// Doc ids that no longer resolve to a session document are skipped.
						for (String id : aushaendigung.getDocids())
						{
							JSONDocumentInfo info = new JSONDocumentInfo();
							Document doc = session.getDocument(id);
							if(doc == null)
							{
								continue;
							}
		
							info.setDisplayname(doc.getDisplayname());
							info.setId(doc.getId());
							// The size is looked up in the handover's size map. A missing size is
							// logged and reported as 0.
							Integer size = aushaendigung.getDocSize().get(doc.getId());
							if(size == null)
							{
								Log.jlog.error("Aushändigung docSize (doc-Id:" + doc.getId() + ") ist null.");
								size = 0;
							}
							info.setFileSize(size);
							info.setNumberOfPages(doc.getNumberOfPages());
							info.setChecksum(doc.getDocumentStorage().getChecksum());
		
							// The handover's ZIP password is put on every document entry and also
							// on the handover result itself.
							info.setPassword(aushaendigung.getZipPw());
		
							jsonAushaendigungResult.getDocInfos().add(info);
		
						}
						jsonAushaendigungResult.setZipPassword(aushaendigung.getZipPw());
						ret.getAushaendigungen().add(jsonAushaendigungResult);
					}
				}
			}
		
			for (Document doc : session.getDocumentList())
			{
				ret.getDocumentData().add(getDocumentStatusInfo(doc,session, request));
			}
		
			ret.setQesStatus(getQESStatus(session, request));
		}
		return ret;
	}

	@DocumentedType(value="Liefert Informationen zum Status der Session, wenn die Session nicht geladen ist, wird sie dies beim Aufruf", publicapi=true)
	@ResponseBody
	@RequestMapping(value = "/statuswithload", 
		method={RequestMethod.POST,RequestMethod.GET},
		consumes = "*/*", 
		produces = {"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONSessionStatusResult getStatusLoadable(@NotEmpty @RequestParam("sessionid") SessionLoadable sessionload, 
												     @NotEmpty @RequestParam("idVorgangsverwaltung") SessionAuthorizing vorgangssession,
												     HttpServletResponse resp, 
												     HttpServletRequest request)
			throws Exception
	{
		// Fetches the session by the id carried by the loadable parameter. getStatus then takes
		// the session lock itself.
		Session session = baseservice.getSessionAccessor().getSession(sessionload.getSessionid());
		return getStatus(session, request);
	}
	
	/**
	 * Builds one status per signature configuration, for all documents when docid is null or for
	 * that document only. Signed means a signature exists for the field id and is not empty.
	 * Position index and parsed role are copied from the first annotation entry with the same
	 * field id. A field without a signature annotation keeps the status defaults.
	 */
	private List<JSONSignatureFieldStatus> createSignaturFieldsStatusList (Session session, String docid, HttpServletRequest request) throws Exception {
		List<JSONSignatureFieldStatus> signaturFieldsStatusList = new ArrayList<JSONSignatureFieldStatus>();
		for (Document doc : session.getDocumentList()) {
			if ((docid == null) || (doc.getId().equals(docid))) {
				// The positions are computed once per document, outside the loop over its
				// configurations.
				HashSet<JSONSignaturePositionStatus> createSignaturePositionStatus = createSignaturePositionStatus(doc, session, request);
				for (SignatureConfig config : doc.getSignatureConfigMap()) {
					
					SignatureData signature = doc.getSignature(config.getId());
					JSONSignatureFieldStatus status = new JSONSignatureFieldStatus();
					status.setDocumentID(doc.getId());
					status.setFieldID(config.getId());
					status.setMandatory(BooleanUtils.isTrue(config.getRequired()));
					status.setRole(config.getRole());
					status.setDisplayname(config.getDisplayname());
					status.setSigned(signature != null && !signature.isEmpty());
					status.setSignTimestamp((signature != null) ? signature.getServertimestamp() : null);
					status.setQuickinfo((signature != null) ? signature.getQuickinfo() : null);
					
					for (JSONSignaturePositionStatus pos : createSignaturePositionStatus) {
						if (pos.getFieldID().equals(status.getFieldID())) {
							status.setPositionIndex(pos.getPositionIndex());
							status.setQuickInfoParsedRole(pos.getQuickInfoParsedRole());
							break;
						}
					}
					
					signaturFieldsStatusList.add(status);
				}
			}
		}
		return signaturFieldsStatusList;
	}
	
	/**
	 * Gets the signature annotations of one document, sorts them with the annotation processor,
	 * and numbers them from 0 in that sorted order. For example, three annotations sorted as B, A,
	 * C get indexes 0, 1 and 2.
	 */
	private HashSet<JSONSignaturePositionStatus> createSignaturePositionStatus (Document document, Session session, HttpServletRequest request) throws Exception {
		List<JSONAnnotation> sortedAnnotations = new ArrayList<JSONAnnotation>();
		sortedAnnotations.addAll(annotationProcessor.getSignatureAnnotations(session, document, session.getTransaktionsnummer(), request));
		annotationProcessor.sort(session, document, sortedAnnotations);
		HashSet<JSONSignaturePositionStatus> signaturePositionStatus = new HashSet<JSONSignaturePositionStatus>();
		int i = 0;
		for(JSONAnnotation anot : sortedAnnotations) { 
			signaturePositionStatus.add(new JSONSignaturePositionStatus(anot.getId(),i++,anot.getQuickinfo(),anot.getQuickinfoparsed()));
		}
		return signaturePositionStatus;
	}

	@DocumentedType(value="Liefert Informationen zum Status der Session", publicapi=true)
	@ResponseBody
	@RequestMapping(value = "/checkstatus", 
		method={RequestMethod.POST,RequestMethod.GET}, 
		consumes = "*/*",
		produces = {"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONCheckStatusResult getCheckStatus(@RequestParam("sessionid") Session session, 
												@RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession, 
												HttpServletRequest request, HttpServletResponse resp)
			throws Exception
	{
		JSONCheckStatusResult ret = new JSONCheckStatusResult();
		ret.setError(0);
		ret.setMessage("OK");
		// A null session means the id did not resolve to a loaded session. In that case the status
		// is read from the database, and this requires a valid authorizing session.
		if (session == null)
		{
			// The id is taken from the raw request parameter and treated as an extern token,
			// because the bound session is not available here.
			String sessionid = baseservice.getSessionidFromExternToken(request.getParameter("sessionid"));

			if (authorizingSession != null)
			{
				ISessionDAO sessiondao = baseservice.getSessionAccessor().getSessiondao();
				// The stored status is read for the resolved id under the user of the authorizing
				// session. If no status row exists, only the session id is returned, with error 0.
				StatusData status = sessiondao.readStatus(sessionid, authorizingSession.getSession().getUser());
				ret.setSessionid(sessionid);
				if (status != null)
				{
					ret.setProcessStep(status.getProcessStep());
					ret.setCompleted(status.isSucessfullyCompleted());
					ret.setExtern(status.isExtern());
					ret.setOffline(status.isOffline());
					ret.setOfflineAvailable(status.isOfflineAvailable());
					ret.setInQes(sessiondao.isInQES(sessionid, authorizingSession.getSession().getUser()));
					ret.setNumberOfSignaturesNeeded(status.getNumberOfSignaturesNeeded());
					ret.setNumberOfSignaturesNeededDone(status.getNumberOfSignaturesNeededDone());
				}
			}
			else
			{
				// Without a session and without an authorizing session nothing can be looked up,
				// so error 1 is returned.
				ret.setError(1);
				ret.setMessage("Missing Session");
			}
		}
		else
		{
			ret.setSessionid(session.getId());
			ret.setProcessStep(session.getProcessStep());
			ret.setCompleted(session.isSucessfullyCompleted());
			ret.setExtern(session.isExtern());
			ret.setOffline(session.getIsOffline());
			// Only the loaded-session path reports whether the session can be filled in. The
			// database path leaves that field unset.
			ret.setAusfuellbar(session.isAusfuellbar());
			ret.setOfflineAvailable(session.getOfflineAvailable());
			ret.setInQes(QESAccessor.isInQes(session));
			ret.setNumberOfSignaturesNeeded(session.getNumberOfSignaturesNeeded());
			ret.setNumberOfSignaturesNeededDone(session.getNumberOfSignaturesNeededDone());			
		}
		
		return ret;
	}

	@ResponseBody
	@RequestMapping (value="/session/summary" , 
		method={RequestMethod.GET,RequestMethod.POST},
		consumes = {"application/json","application/xml"}, 
		produces = {"application/json","application/xml"})
	@Secured("CONTENT_OWNER")
	public JSONSummaryResult getSessionSummary(@RequestParam("sessionid") Session session, HttpServletRequest request)
	throws Exception
	{	
		JSONSummaryResult ret = new JSONSummaryResult();
		List<JSONDocumentInfo> handedOut =new ArrayList<JSONDocumentInfo>();
		List<JSONDocumentInfo> finished = new ArrayList<JSONDocumentInfo>();
		
		// Handed-out and completed documents are taken from the session accessor. Every handover
		// is listed as well. This handler takes no session lock.
		for(Document doc: getBaseservice().getSessionAccessor().getDocumentsAusgehaendigt(session))
		{
			JSONDocumentInfo info = new JSONDocumentInfo();
			info.setId(doc.getId());
			info.setDisplayname(doc.getDisplayNameWithExtension());
			handedOut.add(info);
		}

		for(Document doc: getBaseservice().getSessionAccessor().getDocumentsAbgeschlossen(session))
		{
			JSONDocumentInfo info = new JSONDocumentInfo();
			info.setId(doc.getId());
			info.setDisplayname(doc.getDisplayNameWithExtension());
			finished.add(info);
		}
		
		Set<JSONDelivery> delivery = new HashSet<JSONDelivery>();

		for(Aushaendigung a:session.getAusgehaendigt())
		{
			JSONDelivery del = new JSONDelivery();
			del.setAbschliesen(a.isAbschliesen());
			del.setDocids(a.getDocids());
			del.setEmail(a.getEmail());
			del.setTimestamp(a.getTimestamp());
			del.setTypen(a.getTypen());
			del.setUserIP(a.getUserIP());
			delivery.add(del);
		}
		
		ret.setAusgehaendigt(delivery);
		ret.setDocumentsAusgehaendigt(handedOut);
		ret.setDocumentsAbgeschlossen(finished);
		ret.setError(0);
		ret.setMessage("OK");
		return ret;  
	}
	
	@RequestMapping (value="/aushaendigen",
	method={RequestMethod.GET,RequestMethod.POST},
	produces="application/json")
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult aushaendigen(@RequestParam("sessionid")Session session,
							@RequestParam("type") String type,
							@RequestParam("fertig")boolean fertig, 
							@RequestParam("sendMustberead")boolean sendMustberead,
							@RequestBody JSONClientInfo clientInfo,
							HttpServletRequest request)
		throws Exception
	{
		JSONBasicResult ret ;
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = baseservice.getSessionAccessor().getSession(session.getId());
		
			ret = new JSONBasicResult();
			Aushaendigung aushaendigung  = new Aushaendigung();
			Date currentTime = new Date();
	
			// The type parameter chooses the recorded handover kinds: "papier" means paper,
			// "datei" means file, and "both" means both. Each of these also sets a confirmation
			// time. Any other value records no kind and no confirmation time.
			if("papier".equals(type))
			{
				aushaendigung.getTypen().add("Papier");
				aushaendigung.setBestaetigtTimestamp(new Date());
			}
			else if("datei".equals(type))
			{
				aushaendigung.getTypen().add("Datei");
				aushaendigung.setBestaetigtTimestamp(new Date());
			}
			else if("both".equals(type))
			{
				aushaendigung.getTypen().add("Papier");
				aushaendigung.getTypen().add("Datei");
				aushaendigung.setBestaetigtTimestamp(new Date());
			}
			
			// The original-handed-out flag is set for every call, whatever the type.
			// resetAusgehaendigtOriginal clears it again.
			session.setSessionAusgehaendigtOriginal(true);
	
			aushaendigung.setTimestamp(currentTime);
			aushaendigung.setUserIP(request.getRemoteAddr());
	
			List<Document> filteredDocs = new ArrayList<Document>();
			// The base service fills filteredDocs, limited to must-be-read documents when
			// sendMustberead is set. Every selected document is recorded in the handover.
			baseservice.filterDocuments(sendMustberead,session, filteredDocs);
	
			for(Document doc:filteredDocs)
			{
				aushaendigung.getDocids().add(doc.getId());
				Long size = doc.getDocumentStorage().getFileSize();
				if(size == null)
				{
					// An unknown file size is stored as -1. getStatus reports it as it is, because
					// only an absent map entry becomes 0 there.
					size = -1L;
				}
				aushaendigung.getDocSize().put(doc.getId(), size.intValue());
			}
	
			if(fertig)
			{
				aushaendigung.setAbschliesen(true);
			}
			else
			{
				aushaendigung.setAbschliesen(false);
			}
	
			// A final handover adds a completion event to accounting once per call. Calling again
			// with fertig=true records another handover and another event.
			session.getAusgehaendigt().add(aushaendigung);
			if(aushaendigung.isAbschliesen())
			{
				getBaseservice().getAccountingAdapter().addFertigEvent(session);
			}
			// With load balancing active, the session is saved right away so that other cluster
			// nodes see the new handover.
			if(balancingCookieHelper.isBalancingActive()) {
				Log.jlog.debug("Persist session for cluster " + session.getId());
				baseservice.getSessionAccessor().saveSession(session.getId());
			}
			ret.setError(0);
			ret.setMessage("OK");
		}
		return ret;
	}
	
	@DocumentedType("Setzt property ausgehaendigtOriginal wieder auf false für eine Session")
	@RequestMapping(value = "/resetAusgehaendigt", method = {RequestMethod.GET,RequestMethod.POST,RequestMethod.PUT}, produces = {"application/json", "application/xml"})
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult resetAusgehaendigtOriginal(@NotEmpty @RequestParam("sessionid") Session session)throws Exception 
	{
		JSONBasicResult ret ;
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = baseservice.getSessionAccessor().getSession(session.getId());
			ret = new JSONBasicResult();	
			session.setSessionAusgehaendigtOriginal(false);			
			ret.setError(0);
			ret.setMessage("OK");
		}
		return ret;	
	}		
	
	/**
	 * Every exception from the handlers of this controller is passed to the base service, which
	 * writes the error response.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException
	{
		getBaseservice().handleExceptions(request, response, exp);
	}

	@DocumentedType(value="Ein einzelnes Dokument abholen in dem ggf. alle bisherigen Unterschriften und Änderungen enthalten sind.", publicapi=true)
	@RequestMapping(value = "/document" , method={RequestMethod.GET,RequestMethod.POST})
	@Secured("CONTENT_OWNER")
	public void getDocument(@NotEmpty @RequestParam("sessionid") Session session,
							@NotEmpty @RequestParam("docid") String docid,
							@DocumentedType("Originaldatei statt unterschriebener Datei beziehen? Default: false.") @RequestParam(value="originalfile", required=false, defaultValue="false" ) boolean originalfile,
							@DocumentedType("Datei mit oder ohne Biometrische Daten.") @RequestParam(value="includebiodata", required=false, defaultValue="true" ) boolean includebiodata,
							@DocumentedType("Token für externen Zugriff.") @RequestParam(value="externtoken", required=false ) String externtoken,
							@RequestParam(value = "type", required = false) String downloadtype,
							HttpServletResponse resp)
			throws AccessException, DocumentStoreException, SignEngineException, IOException
	{
		// The document is looked up in the bound session without the session lock. An unknown
		// docid fails with AccessException("document.missing").
		Document document = session.getDocument(docid);
		if(document==null)
			throw new AccessException("document.missing");

		String fname = IOUtil.makefilename(useDisplayName ? document.getDisplayname() :  document.getUploadedFileName());
		
		resp.setHeader("content-disposition",documentContentDisposition+";filename=\""+fname+"\"");
		// The content type is detected from the document's content stream before any of the body
		// is written.
		resp.setContentType(documentTypeDetector.getMimeType(document.createInputStream()));

		if(originalfile)
		{
			// The original file is copied while locked on its storage object, so that two
			// downloads of the same document are not streamed at once.
			synchronized(document.getDocumentStorage())
			{
				IOUtils.copy(document.getDocumentStorage().createInputStream(), resp.getOutputStream());
			}
			resp.getOutputStream().close();
			resp.flushBuffer();
		}
		else
		{
			try
			{
				Set<String> roles = null;
				// With an extern token, the roles of the extern user whose token matches are
				// passed on, and the last matching user wins. With no token or no match, roles
				// stay null.
				if(externtoken != null)
				{
					Set<ExternUser> externUserList = session.getExternUserList();
					for(ExternUser user: externUserList)
					{
						if(user.getToken().equals(externtoken))
						{
							roles = user.getRoles();
						}
					}
				}
				
				// The processed document, with its signatures and changes, is written directly to
				// the response. Form mode is used only for type "form", ignoring case.
				getDocumentService().writeProcessedDocument(resp.getOutputStream(), session, document, includebiodata, (downloadtype!=null&&downloadtype.equalsIgnoreCase("form")), roles);
				resp.getOutputStream().close();
				resp.flushBuffer();
			}
			catch(SignEngineException e)
			{
				Log.jlog.error("Fehler beim signieren des Dokuments: ",e);
				// The engine error is logged and thrown again with a German message prefix,
				// keeping the original as its cause.
				throw new SignEngineException("Fehler beim signieren des Dokuments: " + e.getLocalizedMessage(),e);
			}
		}
	}
	
	@Secured("CONTENT_OWNER")
	@DocumentedType(value="Transaktionsnummer einer Session beziehen", publicapi=true)
	@ResponseBody
	@RequestMapping(value="/vorgangsnummer", method={RequestMethod.GET,RequestMethod.POST}, consumes={"application/json","application/xml"}, produces={"application/json","application/xml"})
	public JSONTransaktionsnummerResult getTransaktionsnummer(@NotEmpty @RequestParam("sessionid") Session session) throws Exception
	{
		JSONTransaktionsnummerResult ret = new JSONTransaktionsnummerResult();
		ret.setError(0);
		ret.setMessage("OK");
		ret.setTransaktionsnummer(session.getTransaktionsnummer());
		getBaseservice().validate(ret);
		
		return ret;
	}
	
	@Secured("ROLE_INSIGN_CONTROLLER")
	@DocumentedType(value="Die optionalen BLOB-Daten einer Session beziehen", publicapi=true)
	@ResponseBody
	@RequestMapping(value="/blobdata", method={RequestMethod.GET,RequestMethod.POST}, produces={"application/octet-stream"})
	public byte [] getBlobData(@NotEmpty @RequestParam("sessionid") Session session)
	{
		// The stored bytes are returned as they are, as application/octet-stream.
		return session.getBlobData();
	}
	
	/**
	 * The setters allow the injected collaborators to be replaced after wiring. Several handlers
	 * above read them through the matching getters, not through the fields.
	 */
	public void setUserAccessor(UserAccessor userAccessor)
	{
		this.userAccessor = userAccessor;
	}
	
	public UserAccessor getUserAccessor()
	{
		return userAccessor;
	}
	
	public void setDocumentService(InSignDocumentService documentService)
	{
		this.documentService = documentService;
	}
	
	public InSignDocumentService getDocumentService()
	{
		return documentService;
	}
	
	public void setDocumentAccessor(DocumentAccessor documentAccessor)
	{
		this.documentAccessor = documentAccessor;
	}
	
	public DocumentAccessor getDocumentAccessor()
	{
		return documentAccessor;
	}
	
	public void setDocumentParser(DocumentParser documentParser)
	{
		this.documentParser = documentParser;
	}

	public DocumentParser getDocumentParser()
	{
		return documentParser;
	}

	public void setDozerBeanMapper(DozerBeanMapper dozerBeanMapper)
	{
		this.dozerBeanMapper = dozerBeanMapper;
	}
	
	public DozerBeanMapper getDozerBeanMapper()
	{
		return dozerBeanMapper;
	}

	public void setBaseservice(InSignBaseService baseservice)
	{
		this.baseservice = baseservice;
	}
	
	public InSignBaseService getBaseservice()
	{
		return baseservice;
	}

	public void setTypeIconMapper(TypeIconMapper typeIconMapper)
	{
		this.typeIconMapper = typeIconMapper;
	}

	public TypeIconMapper getTypeIconMapper()
	{
		return typeIconMapper;
	}
	
	public void setSignengine(ISignEngine signengine)
	{
		this.signengine = signengine;
	}
	
	public ISignEngine getSignengine()
	{
		return signengine;
	}
}
