/*
 * Exposes session lifecycle operations under /persistence: saving, loading (optionally applying a
 * new signing configuration), soft-deleting, purging, deleting single documents, and per-user bulk
 * delete, purge-marked and recover calls. Request parameters are bound straight to Session,
 * SessionAuthorizing and SessionLoadable types. Session storage work goes through the base
 * service's session accessor. /load delegates to loadSession and turns its result into a redirect,
 * and deleteDocument falls back to deleteSession once a session has no documents left. Exceptions
 * from any handler are rendered by the base service.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONLoadSession;
import de.is2.sign.service.rest.json.JSONSessionResult;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/persistence")
public class InSignPersistenceService {

	/**
	 * Supplies validation, the session accessor and the bean mapper used across the endpoints
	 * here.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	/**
	 * Holds callbacks per session id; delete and purge remove them before taking the session out
	 * of the store.
	 */
	@Autowired
	@Qualifier("serverSideCallback")
	private ServerSideCallback serverSideCallback;
	
	/**
	 * Used only for role-based signature field checks in loadSession.
	 */
	@Autowired
	private BiPROAutoConfigure biproautoconfig;

	@DocumentedType("Session speichern")
	@ResponseBody
	@RequestMapping(value = { "/save" }, method = { RequestMethod.PUT }, produces = { "application/json", "application/xml" })
	@Secured("CONTENT_OWNER")
	public JSONBasicResult saveSession(@RequestParam("sessionid") Session session) throws Exception {
		// The result always says OK; a failing save surfaces only as an exception handled by
		// handleExceptions.
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		getBaseservice().getSessionAccessor().saveSession(session.getId());
		return ret;
	}

	@DocumentedType("Session via TAN oder SessionID laden und auf erste Seite redirecten")
	@ResponseBody
	@RequestMapping(value = { "/load" }, method = { RequestMethod.POST, RequestMethod.GET }, produces = { "text/html" })
	@Secured("CONTENT_OWNER")
	public RedirectView loadSessionAndRedirect(@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtoload", required = false) SessionLoadable session) throws Exception {
		// A null body means loadSession only checks existence and lock state and applies no
		// configuration.
		JSONSessionResult sessionResult = loadSession(authorizingSession, session, null);
		if (sessionResult.getError() != 0) {
			// Both targets are context-relative because of the true flag; on success the loaded
			// session id is passed to the index page.
			return new RedirectView("/599.jsp", true);
		} else {
			return new RedirectView("/index?sessionid=" + sessionResult.getSessionid(), true);
		}
	}
	
	@DocumentedType(value = "Session SessionID laden und id zurückgeben", publicapi = true)
	@ResponseBody
	@RequestMapping(value = { "/loadsession" }, method = { RequestMethod.POST, RequestMethod.GET }, produces = { "application/json" })
	@Secured("CONTENT_OWNER")
	public JSONSessionResult loadSession(@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtoload", required = false) SessionLoadable sessionLoadable,
			@RequestBody(required = false) JSONLoadSession input) throws Exception {
		// The ObjectMapper is created only when debug logging is on; a missing body is logged as
		// null.
		if(Log.jlog.isDebugEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			Log.jlog.debug("/persistence/loadsession called: " + mapper.writeValueAsString(input));
		}
		
		JSONSessionResult ret; 
		// Without a body nothing is validated and the result starts as OK; with a body, a non-zero
		// validation error is returned as is.
		if(input != null) {
			ret = (JSONSessionResult) getBaseservice().validate(input, JSONSessionResult.class);
			if (ret.getError() != 0) {
				return ret;
			}
		} else {
			ret = new JSONSessionResult();
			ret.setError(0);
			ret.setMessage("OK");
		}
		Session session = sessionLoadable.getSession();
		// Missing and locked sessions both yield error 1; a locked session reports its own
		// lockedReasen text.
		if (session == null) {
			ret.setError(1);
			ret.setMessage("Session does not exist!");
			return ret;
		}
		if (session.isLocked()) {
			ret.setError(1);
			ret.setMessage(session.lockedReasen());
			return ret;
		}
		ret.setSessionid(session.getId());
		// Clears the link to an earlier Spring session and any forced expiry on the loaded session
		// before the id is returned.
		session.setSpringSessionID(null);
		session.setForceExpire(false);
		
		// Body configuration is applied only when a body was sent and the mutable session
		// configuration exists; if that part is absent, the problem is only logged and the result
		// stays OK.
		if(null != input) {
			if(null != session.getSessionConfigMutable() ) {
				// For role-based signing, the signature fields of every document are checked
				// against the requested sign and role configuration before any configuration is
				// written.
				if(session.getSessionConfigMutable().isSignatureRoleBased())
				{
					Iterator<Document> docIterator = session.getDocumentList().iterator();
					
					while (docIterator.hasNext()) {
						Document document = docIterator.next();
						this.biproautoconfig.validateRoleBaseSignatureFields(document, session, input.getSignConfig(), input.getSignatureRoleConfig());
					}
				}

				// Deprecated request values are mapped first; the signature, delivery, role and
				// QES settings are then written into the session in that order.
				InSignConfigurationHelper.mapDeprecatedValues(input, getBaseservice().getDozerBeanMapper());
				InSignConfigurationHelper.configureSignaturePossibilities(input.getSignConfig(), session);
				InSignConfigurationHelper.configureDocumentDeliveryInformation(input.getDeliveryConfig(), session);
				InSignConfigurationHelper.configureSingleUserRoleBasedSignatureRoles(input.getSignatureRoleConfig(), session);
				InSignConfigurationHelper.configureQESData(input.getQesConfig(), session.getQesdata(), getBaseservice().getDozerBeanMapper());
			}else {
				Log.jlog.error("Error loading session " + session.getId() + ". Mutable part of sessionconfiguration is broken!");
			}
		}
		return ret;
	}

	@DocumentedType(value = "Session via TAN oder SessionID als gelöscht markieren. Zudem wird die Session falls sie geöffnet ist aus dem Speicher entfernt.", publicapi = true)
	@RequestMapping(value = { "/delete" }, method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult deleteSession(@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtodelete", required = false) SessionLoadable sessionLoadable) throws Exception {
		// A soft delete: the session is flagged, its callbacks and store entry are removed, and
		// the accessor marks it deleted for its user. A missing session is no error, and OK is
		// returned either way.
		Session session = sessionLoadable.getSession();
		if (session != null) {
			session.setMarkedAsDeleted(true);
			String id = session.getId();
			serverSideCallback.removeCallbacks(id);
			getBaseservice().getSessionAccessor().removeFromSessionStore(id);
			getBaseservice().getSessionAccessor().markAsDeleteSession(id, null, session.getUser());
		}
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@DocumentedType(value = "Dokument via SessionID und docID löschen. Zudem wird die Session falls keine Dokumente mehr vorhanden sind aus dem Speicher entfernt.", publicapi = true)
	@RequestMapping(value = { "/deletedocument" }, method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult deleteDocument(@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtodeletefrom", required = false) SessionLoadable sessionLoadable,
			@RequestParam(value = "documentidtodelete", required = false) String docID) throws Exception {
		Session session = sessionLoadable.getSession();
		// Nothing happens without both a session and a document id; an unknown id removes nothing
		// but still reaches the empty-list check.
		if (session != null && docID != null) {
			Document document = session.getDocument(docID);
			if (document != null) {
				if (session.getAusgehaendigt() != null) {
					// A document listed in the docids of any Aushaendigung may not be removed; the
					// thrown exception is rendered by handleExceptions and nothing is removed.
					for (Aushaendigung aushaendigung : session.getAusgehaendigt()) {
						if(aushaendigung.getDocids().contains(docID)) {
							Log.jlog.error("Das ausgehändigte Dokument (Doc-Id: " + docID + ") darf nicht mehr gelöscht werden!");
							throw new Exception("Das ausgehändigte Dokument darf nicht mehr gelöscht werden!");
						}
					}
				}
				session.removeDocument(document);
			}
			// The check also runs when docID matched no document, so an already empty session is
			// soft-deleted as well, using the same request parameters.
			if (session.getDocumentList().isEmpty()) {
				//Falls keine Dokument mehr vorhanden -> Session deleten
				deleteSession(authorizingSession, sessionLoadable);
			}
		}
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@DocumentedType(value = "Session via TAN oder SessionID löschen. Zudem wird die Session falls sie geöffnet ist aus dem Speicher entfernt.", publicapi = true)
	@RequestMapping(value = { "/purge" }, method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult purgeSession(@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtodelete", required = false) SessionLoadable sessionLoadable) throws Exception {
		// Unlike deleteSession, no deleted flag is set; after the callbacks and store entry are
		// removed, the accessor's deleteSession is called for the session's user.
		Session session = sessionLoadable.getSession();
		if (session != null) {
			String id = session.getId();
			serverSideCallback.removeCallbacks(id);
			getBaseservice().getSessionAccessor().removeFromSessionStore(id);
			getBaseservice().getSessionAccessor().deleteSession(id, session.getUser());
		}
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@DocumentedType("Als gelöscht markierte Sessions endgültig löschen. Gilt für einen speziellen User.")
	@RequestMapping(value = { "/deletemarked" }, method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult deleteMarkedSessions(@RequestParam("sessionid") Session session) throws Exception {
		// This endpoint and the two after it act on every session of the user who owns the given
		// session, through the session accessor, and report OK unless an exception occurs.
		getBaseservice().getSessionAccessor().deleteMarkedSessions(session.getUser());
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@DocumentedType("Alle Sessions als gelöscht markieren. Gilt für einen speziellen User.")
	@RequestMapping(value = { "/deleteall" }, method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult deleteAllSessions(@RequestParam("sessionid") Session session) throws Exception {
		getBaseservice().getSessionAccessor().markAllAsDeleteSession(session.getUser());
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@DocumentedType("Als gelöscht markierte Sessions wiederherstellen. Gilt für einen speziellen User.")
	@RequestMapping(value = { "/recoverdeleted" }, method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult recoverdeleteSessions(@RequestParam("sessionid") Session session) throws Exception {
		getBaseservice().getSessionAccessor().undeletedSessions(session.getUser());
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	/**
	 * Exceptions from this controller, including the refusal to delete an Aushaendigung document,
	 * are written to the response by the base service.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception e) throws JsonGenerationException, JsonMappingException, IOException {
		getBaseservice().handleExceptions(request, response, e);
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}
	
	public InSignBaseService getBaseservice() {
		return baseservice;
	}
	
	public void setServerSideCallback(ServerSideCallback serversidecallback) {
		this.serverSideCallback = serversidecallback;
	}
	public ServerSideCallback getServerSideCallback() {
		return this.serverSideCallback;
	}
	
	public void setBiproautoconfig(BiPROAutoConfigure biproautoconfig) {
		this.biproautoconfig = biproautoconfig;
	}
	
	public BiPROAutoConfigure getBiproautoconfig() {
		return this.biproautoconfig;
	}
}
