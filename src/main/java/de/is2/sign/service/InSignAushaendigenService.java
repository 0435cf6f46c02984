/*
 * Handles a customer's confirmation that they received handed-over documents, and reports when
 * that confirmation happened. bestaetigen resolves the confirmation token through the session
 * accessor's handover lookup, or else through a direct DAO update. Only on the first confirmation
 * does it find and load the owning session. Holding the per-session semaphore, it then builds one
 * map of localized meta keys to values, stamps that map onto every document, saves the session and
 * sends a long-polling notification. getBestaetigungsdatum reads the first confirmed timestamp
 * under the same semaphore, and both endpoints hand exceptions to the base service.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.bipro.AushandigenMetaStamper;
import de.is2.sign.security.NoSessionException;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONGenericResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/aushaendigung")
public class InSignAushaendigenService
{   
	/**
	 * Supplies the session accessor, the per-session semaphores and the shared exception handling
	 * used by both endpoints.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseService;
	
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;
	
	@Autowired
	@Qualifier("signEngine")
	protected ISignEngine signengine;	
	
	@Autowired
	protected InSignProcessService processService;
	
	@Autowired
	protected LongPollingService longPollingService;
	
	/**
	 * Used as a TimeZone id for every date written here; TimeZone.getTimeZone falls back to GMT
	 * for an id it does not recognise.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;
	
	final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	@Autowired
	private AushandigenMetaStamper aushandigenMetaStamper;

	@DocumentedType(value="Kunde best\u00e4tigt den Empfang der ausgeh\u00e4ndigten Dokumenten." ) 
	@RequestMapping(value="/bestaetigen", method={RequestMethod.POST, RequestMethod.GET}, produces={"text/html"})
	public String bestaetigen( @RequestParam(value="token", required=true) String token, HttpServletRequest request ) throws Exception
	{	
		boolean bereitsBestaetigt = false;			
		Aushaendigung aushaendigung = baseService.getSessionAccessor().findAushaendigungByBestaetigenToken( token );
		// The same instant is used whether the handover object or the DAO row receives the
		// confirmation.
		Date bestaetigungszeitpunkt = new Date();

		if (aushaendigung!=null) {
			// A repeated click keeps the first timestamp and skips all stamping, so documents are
			// not stamped a second time.
			if (aushaendigung.getBestaetigtTimestamp()!=null) {
				bereitsBestaetigt = true;
			} else {
				// Setting it here, before stamping, gives the later formatting of the receipt date
				// a non-null value.
				aushaendigung.setBestaetigtTimestamp( bestaetigungszeitpunkt );
			}
		} else {
			// in SQL Schnittstelle ausprobieren mit direktem Update
			if (!baseService.getSessionAccessor().getSessiondao().setAushaendigungBestaetigungsdatum( token, bestaetigungszeitpunkt)) {
				// A failed update means either already confirmed or unknown, e.g. update false and
				// date present shows the page, both false throws the user-facing message.
				if (baseService.getSessionAccessor().getSessiondao().hasAushaendigungBestaetigsdatum(token)) {
					// Bestätigung vorhanden, fetzt Anzeigen
					bereitsBestaetigt=true;
				} else {
					// token nicht mehr vorhanden oder ungültig -> Fehler
					throw new Exception( "Der Best\u00e4tigungslink ist abgelaufen oder ung\u00fcltig. Bitte fordern Sie einen neuen an." );
				}
			}
		}

		// Only a first confirmation stamps documents, saves and notifies.
		if (!bereitsBestaetigt) {
			
			// Session zum Token ermitteln, zuerst im Cache, dann in der Datenbank
			String sessionId = baseService.getSessionAccessor().findSessionIdByAushaendigung(token);
			// Falls back to the DAO lookup when the accessor knows no session for the token; if
			// both miss, NoSessionException ends the request.
			if (null == sessionId) {
				sessionId = baseService.getSessionAccessor().getSessiondao().getSessionIdByAushaendigung(token);				
			}
			if (null == sessionId) {
				throw new NoSessionException();
			}
			
			Session session = baseService.getSession( sessionId );
			if (null == session) {
				// Loads the session from storage when it is not held by the base service, passing
				// null for both extra arguments.
				session = baseService.getSessionAccessor().loadSession( sessionId, null, null );
			}
			if (null == session) {
				throw new NoSessionException();
			}
			
			//Dokument autostemplen
			synchronized( baseService.getSemaphore( session.getId() ) )
			{			
				// Re-reads the session after taking the semaphore so that the stamping works on
				// the state left by any earlier holder of the lock.
				session = baseService.getSession(session.getId());

				// Keys are message texts resolved for the request, so putting a key twice
				// overwrites it: with types "Datei" and "E-Mail", the "dokumenteper" value is
				// whichever type is iterated last.
				HashMap<String, String> metaInfos = new HashMap<String, String>();
				
				// The handover object is null when the token was resolved through the DAO path;
				// the map then gets no type, recipient or date entries.
				if ( aushaendigung!=null && aushaendigung.getTypen()!=null)
				{	
					Iterator<String> iterator = aushaendigung.getTypen().iterator();
					while (iterator.hasNext())
					{		
						String aushaendigungsTyp = iterator.next();					
						if ( "Datei".equals( aushaendigungsTyp	) )
						{
							metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.dokumenteper", request ), aushaendigungsTyp );
						}
						else if ( "Papier".equals( aushaendigungsTyp	) )
						{
							metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.dokumenteper", request ), aushaendigungsTyp );
						}
						else if ( "E-Mail".equals( aushaendigungsTyp	) )
						{
							metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.dokumenteper", request ), aushaendigungsTyp );
							// The recipient key takes the type as a message argument, so the
							// e-mail and SMS recipient entries get distinct keys.
							metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.empfaenger", new Object[]{aushaendigungsTyp}, request ), StringUtils.join( aushaendigung.getEmail(), ", " ) );
							if ( StringUtils.isNotBlank( aushaendigung.getZipInfo() ) )
								metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.zip", request ), aushaendigung.getZipInfo() );
							if ( StringUtils.isNotBlank(aushaendigung.getZipPw() ) )
								metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.zippw", request ), aushaendigung.getZipPw() );
							
							// The password channel is reported as "SMS" when SMS sending is
							// enabled for the session, otherwise as the handover type.
							if(session.getSessionConfigMutable().isSmsVersandEnabled()) {
								metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.passwortper", request ), "SMS" );
								metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.empfaenger", new Object[]{"SMS"}, request ), StringUtils.join( aushaendigung.getSms(), ", " ) );
							}
							else {
								metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.passwortper", request ), aushaendigungsTyp );
							}
							
						}
					}
				}
				
				// Both dates appear only when the handover object was found, which is also the
				// only case where the confirmation timestamp was set above.
				if ( aushaendigung!=null )
				{
					// SimpleDateFormat is not thread safe and this field is shared by all
					// requests; access is serialised on the formatter, and the timezone is set
					// again on each call before formatting.
					synchronized( dateformat )
					{
						dateformat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
						metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.aushdatum", request ), dateformat.format( aushaendigung.getTimestamp() ) );
						metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.empfaengsbestaetigung", request ), dateformat.format( aushaendigung.getBestaetigtTimestamp() ) );
					}
				}
								
				// A HashSet drops identical descriptions and keeps no document order before
				// joining them with "; ".
				Set<String> metaInformationenDokumente = new HashSet<String>();
				Iterator<Document> iterator = session.getDocumentList().iterator();
				while ( iterator.hasNext() )
				{
					Document document = iterator.next();
					// Example entry: "Antrag.pdf (Seitenzahl: 3, Dateigröße: 2048 bytes,
					// Prüfsumme: …)"; a null display name becomes empty.
					metaInformationenDokumente.add( document.getDisplaynameNullAsEmpty() + " (Seitenzahl: " + document.getNumberOfPages() + ", Dateigr\u00f6\u00dfe: " + document.getDocumentStorage().getFileSize() + " bytes, Pr\u00fcfsumme: " + document.getDocumentStorage().getChecksum() + ")" );
				}
				metaInfos.put( messageSource.getMessage( "aushaendigen.bestaetigungspflicht.metakey.dokumente", request ), StringUtils.join( metaInformationenDokumente, "; " ) );
				
				
				// Second pass: every document in the session receives the same complete map.
				iterator = session.getDocumentList().iterator();
				while ( iterator.hasNext() )
				{
					Document document = iterator.next();
					aushandigenMetaStamper.stampMetaInformation(document, metaInfos, true, session );
				}
								
				// The session is saved before the notification is sent.
				baseService.getSessionAccessor().saveSession( session.getId() );	
				longPollingService.sendNotification( session, LongPollingService.KEY.KEY_AUSHAENDIGUNG_BESTAETIGT );
				
				// A configured non-empty redirect URL replaces the confirmation view.
				if(session.getSessionConfigMutable().getAushaendigungBestaetigtRedirectUrl() != null && session.getSessionConfigMutable().getAushaendigungBestaetigtRedirectUrl().length() > 0) {
					return "redirect:" + session.getSessionConfigMutable().getAushaendigungBestaetigtRedirectUrl();
				}
				return "aushaendigungbestaetigt";			
			}
		}	
		// Reached only for an already confirmed token: the view is shown without stamping, saving
		// or notification.
		return "aushaendigungbestaetigt";
	}
	
	@DocumentedType(value="Liefert Best\u00e4tigungsdatum der Aush\u00e4ndigung", publicapi=true)
	@ResponseBody
	@RequestMapping( value="/getBestaetigungsdatum", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.ALL_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE} )
	@Secured("CONTENT_OWNER")
	public JSONGenericResult getBestaetigungsdatum( @NotEmpty @RequestParam( "sessionid" ) Session session ) throws Exception
	{		
		// Re-fetches the session by id under its semaphore, so the handover list is read while no
		// confirmation is running for the same session.
		synchronized( baseService.getSemaphore( session.getId() ) )
		{
			session = baseService.getSessionAccessor().getSession( session.getId() );
			JSONGenericResult res = new JSONGenericResult();
			// A per-call formatter needs no locking, unlike the shared field; output is like
			// "2024-01-31 09:05:00" in the configured zone.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
			// The first handover with a confirmation wins; when none has one, no result map is set
			// and error is still 0.
			for (Aushaendigung aushaendigung : session.getAusgehaendigt()) {
				if (aushaendigung.getBestaetigtTimestamp() != null) {
					res.setResult(new HashMap<String, Object>(1));
					res.getResult().put("bestaetigungsdatum", sdf.format(aushaendigung.getBestaetigtTimestamp()));
					break;
				}
			}
			res.setError(0);
			return res;
		}
	}
	
	
	/**
	 * Routes every exception from this controller to the base service's response handling.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions( HttpServletRequest request, HttpServletResponse response, Exception exp ) throws JsonGenerationException, JsonMappingException, IOException
	{
		getBaseService().handleExceptions( request, response, exp );
	}
	
	/**
	 * Accessors let the collaborators be set without autowiring; handleExceptions reads
	 * baseService through the getter.
	 */
	public void setBaseService(InSignBaseService baseService) {
		this.baseService = baseService;
	}

	public InSignBaseService getBaseService() {
		return baseService;
	}

	public void setSignengine(ISignEngine signengine) {
		this.signengine = signengine;
	}

	public ISignEngine getSignengine() {
		return signengine;
	}

	public void setProcessService(InSignProcessService processService) {
		this.processService = processService;
	}

	public InSignProcessService getProcessService() {
		return processService;
	}

	public void setLongPollingService(LongPollingService longPollingService) {
		this.longPollingService = longPollingService;
	}

	public LongPollingService getLongPollingService() {
		return longPollingService;
	}	
}
