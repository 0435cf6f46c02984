/*
 * Serves a multi-page web form that builds an inSign session configuration step by step, keyed by
 * an is2id request parameter. The entry GET purges stale entries, makes sure an id exists, and
 * hands the page a set of relative URLs built by createSessionKonfigRelativeURL, which the other
 * handlers here serve. The handlers read and change the SessionData held by the shared
 * ModelSessionKonfigurieren bean: session settings, uploaded documents with their per-document and
 * signature configuration, and the latest exception. callinSign sends this data to the API to
 * create a session, and the callback, status and file handlers read the results back. Several
 * handlers store failures on SessionData instead of returning them, and errorPopup later shows
 * each stored failure once and clears it.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.inSignDirektAPI;
import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.insign.javapi.InSignDocumentInfo;
import de.is2.sign.aufrufer.model.ModelSessionKonfigurieren;
import de.is2.sign.aufrufer.model.SessionData;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.demo.demosessions.is2.DemoSession1KonfigurationUeberSchnittstelle;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.ConfigureSessionService;
import de.is2.sign.service.DemoSessionFactory;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONConfigureSignature;
import de.is2.sign.service.rest.json.JSONDocumentData;
import de.is2.sign.service.rest.json.JSONGUIPorpertiesList;
import de.is2.sign.service.rest.json.JSONGuiPropertiesResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * All handlers live under /start/sessionKonfigurieren and require the listed role. Because
 * confservice is a session attribute, the ConfigureSessionService from confService() is kept in
 * the HTTP session between requests to this controller.
 */
@Controller
@RequestMapping(value = "/start/sessionKonfigurieren")
@SessionAttributes("confservice")
@Secured({"ROLE_INSIGN_GROUP_IS2"})
public class SessionKonfigViewController {

	// Store of SessionData entries keyed by is2id; nearly every handler looks up its state here,
	// so an id unknown to this store leaves that lookup without data.
	@Autowired
	private ModelSessionKonfigurieren modelSessionKonfigurieren;
	@Autowired
	private DemoSessionFactory demoSessionFactory;
	
	// inSign client used for session creation, start URLs, status, document lists, downloads and
	// the GUI property list.
	@Autowired
	private inSignDirektAPI api;
	
	@Autowired
	private Environment environment;

	@Resource
	private AppConfiguration appConfiguration;
	
	@Autowired
	private SecurityInfo securityInfo;

	/**
	 * Creates the configuration service kept in the session.
	 */
	@ModelAttribute("confservice")
	protected ConfigureSessionService confService() {
		// Builds a new instance on each call. statusPageGet calls this method directly and so
		// works with a fresh instance, not the one kept in the session.
		return new ConfigureSessionService(environment, appConfiguration);
	}
	
	/**
	 * Registers a strict yyyy-MM-dd date editor; empty inputs become null.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
	    // Create a new CustomDateEditor
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    // Strict parsing rejects impossible dates such as 2021-02-30 instead of rolling them over
	    // to 2021-03-02.
	    dateFormat.setLenient(false);
	    // The true flag allows empty input, so an empty date field binds as null instead of
	    // failing. This applies to every Date field bound by this controller's handlers.
	    binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
	
	@RequestMapping(method = RequestMethod.GET)
	public String sessionKonfigurieren(
			@RequestParam(value = "is2id", required = false) String is2id,
			ModelMap model) {
		// x hours = 3600000 * 1
		// Garbage Collection wird ausgefuehrt, um nicht immer in der HashMap von der
		// Klasse ModelSessionKonfigurieren alle Sessions zu speichern
		modelSessionKonfigurieren.garbageCollectSessionData(TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS));
		// The call above drops entries older than one hour (3600000 ms), so an is2id from an older
		// page may already be gone.
		String id = is2id;
		// A missing or unknown is2id is replaced by a new entry from addSessionData instead of
		// failing, so the page is always built with an id the store has just confirmed or created.
		if ((id == null) || (false == modelSessionKonfigurieren.containsSessionData(id)))
		  id = modelSessionKonfigurieren.addSessionData();
		
		// Werte fuer die Einbindung in sessionKonfigurieren.xhtml
		model.addAttribute("securityInfo", securityInfo);
		// Each URL has the form sessionKonfigurieren<path>?is2id=<id>; for path "/data" and id 7
		// this gives "sessionKonfigurieren/data?is2id=7". It is relative, so it resolves against
		// the page's own location.
		model.addAttribute("pageUrl", createSessionKonfigRelativeURL("/sessionurl", id));
		model.addAttribute("pageData", createSessionKonfigRelativeURL("/data", id));
		model.addAttribute("pageUpload", createSessionKonfigRelativeURL("/upload", id));
		// The start tab is a bare anchor, so unlike the other tabs it loads no page of its own.
		model.addAttribute("pageStart", "#");
		model.addAttribute("pageStatus", createSessionKonfigRelativeURL("/status", id));

		// fuer die upload-seite
		model.addAttribute("uploadFile", createSessionKonfigRelativeURL("/upload/file", id));
		// fuer das callin-sign
		model.addAttribute("callinSign", createSessionKonfigRelativeURL("/callinSign", id));

		// The import handler answers with a redirect URL for a new id, not for this one.
		model.addAttribute("konfigurationImport", createSessionKonfigRelativeURL("/import", id));

		// Shows the exception that other handlers stored on this id's SessionData.
		model.addAttribute("errorPopup", createSessionKonfigRelativeURL("/errorPopup", id));
		
		return "start/sessionKonfigurieren";
	}

	// Offers exactly one target URL: the application's own context path.
	@RequestMapping(value = "/sessionurl", method = RequestMethod.GET)
	public String sessionKonfigurierenUrl(
			@RequestParam("is2id") String is2id,
			@ModelAttribute("confservice") ConfigureSessionService confService,
			ModelMap model, HttpServletRequest request) {

		SessionData data = modelSessionKonfigurieren.getSessionData(is2id);
		JSONConfigureSession cfg = data.getSessionConfiguration();

		model.addAttribute("cfg", cfg);
		Collection<String> inSignURLs = new ArrayList<>();
		
		// Only the own context path is offered
		String contextPath = StringUtils.isBlank(request.getContextPath()) ? "/" : request.getContextPath();
		// A root deployment reports an empty context path, which is replaced by "/" so the offered
		// entry is never blank.
		inSignURLs.add(contextPath);			
			
		model.addAttribute("inSignURLs", inSignURLs);
		// The current selection equals the single offered entry, so the form opens with it
		// preselected.
		model.addAttribute("currentInSignURL", contextPath);
		
		return "start/sessionKonfigurierenUrl";
	}

	// Answers with an empty body; nothing in SessionData is changed by this request.
	@ResponseBody
	@RequestMapping(value = "/sessionurl", method = RequestMethod.POST)
	public void sessionKonfigurierenUrlPOST(
			@RequestParam("is2id") String is2id,
			@RequestParam("inSignURL") String inSignURL,
			@ModelAttribute("confservice") ConfigureSessionService confService) throws Exception {
		// The submitted URL is currently not used.
	}

	@RequestMapping(value = "/data", method = RequestMethod.GET)
	public String sessionKonfigurierenDataGET(
			@RequestParam("is2id") String is2id,
			@ModelAttribute("confservice") ConfigureSessionService confService, 
			HttpServletRequest request,
			ModelMap model) throws Exception {	
		// The mapper is used only to turn additionalValues into JSON text for the form.
		ObjectMapper mapper = new ObjectMapper();
		SessionData data = modelSessionKonfigurieren.getSessionData(is2id);
		JSONConfigureSession cfg = data.getSessionConfiguration();
		
		// Captured here to derive the callback base further down.
		StringBuffer requestURL = request.getRequestURL();
		// GUI properties known by the API
		JSONGUIPorpertiesList guiCfg = getPropertiesList(request);

		// The GUI property list comes from the API. When it returns null, guiProperties is cleared
		// further down instead of being merged.
		if(guiCfg != null) {
			List<JSONGuiPropertiesResult> propertiesResultList = guiCfg.getPropertiesResultList();
			HashMap<String, Object> guiNames = new HashMap<>();
			
			for (JSONGuiPropertiesResult properties : propertiesResultList) {
				String key = properties.getKey();
				String value = properties.getValue();			
				// If the API list holds a key twice, the later entry wins.
				guiNames.put(key, value);
			}
			
			// wieder hinzufuegen, um dies im model anzuzeigen und falls
			// der User diesen Wert ueber das data Formular aendert
			// das auch wieder zu uebernehmen (parameter "name")
			if (null != cfg.getGuiProperties()) {
				Map<String, Object> existingGuiProps = cfg.getGuiProperties();
				// Values already in the configuration are merged last, so they override API
				// defaults for the same key. If the API gives name=a and cfg holds name=b, the
				// result is name=b.
				guiNames.putAll(existingGuiProps);
			}
 			
			// The merged map replaces cfg's map. Since cfg's own entries were merged in, none of
			// them are lost.
			cfg.setGuiProperties(guiNames);	
		} else {
			// Without an API list, any GUI properties the user set earlier are dropped here as
			// well.
			cfg.setGuiProperties(null);
		}		
		
		// Dynamisch, um die laufende Instanz im Browser zu bestimmen. 
		String callbackBase = requestURL.toString().substring(0, requestURL.indexOf("sessionKonfigurieren"));
		// The base is everything before "sessionKonfigurieren" in the request URL. For a request
		// URL ending in /app/start/sessionKonfigurieren/data, the base ends in /app/start/ and the
		// callback becomes .../app/start/sessionKonfigurieren/callback?is2id=<id>. This points
		// inSign back to whichever host and path served this page.
		cfg.setCallbackURL(callbackBase + createSessionKonfigRelativeURL("/callback", is2id));

		model.addAttribute("cfg", cfg);
		
		// Stays empty when there are no additional values or when serialization fails; in the
		// failure case the error is only logged.
		String additionalValues = "";
		if (cfg.getAdditionalValues() != null) {
			try {
				// The JSON text is shown in a form field, and the data POST parses it back into a
				// map.
				additionalValues = mapper.writeValueAsString(cfg.getAdditionalValues());
			} catch (JsonProcessingException e) {
				Log.jlog.error(e);
			}
		}
		model.addAttribute("additionalValues", additionalValues);
        
		// The field-name map comes from the configuration class, not from the instance's values.
		Map<String, String> memberNames = confService.fillFieldNames(cfg.getClass() , false);
		model.addAttribute("names", memberNames);

		return "start/sessionKonfigurierenData";
	}

	// Binds the form into a fresh JSONConfigureSession named config. Because no BindingResult
	// parameter follows, a binding or validation error makes Spring reject the request before this
	// body runs.
	@SuppressWarnings("unchecked")
	@ResponseBody
	@RequestMapping(value = "/data", method = RequestMethod.POST)
	public void sessionKonfigurierenDataPOST(
			@RequestParam("is2id") String is2id,
			@RequestParam(value = "defaults", required = false) Collection<String> defaults,
			@RequestParam(value = "additional_Values", required = false) String strAdditionalValues,
			@ModelAttribute("config") @Valid JSONConfigureSession cfg) throws Exception {

		// Set default values for unchecked fields
		if ( (defaults != null) && (defaults.size() > 0) ) {
			// defaults holds the names of form fields that should take their default values, and
			// setDefaultValues applies them to cfg.
			ConfigureSessionService.setDefaultValues(cfg, defaults);
			
			// if "use internal" was selected, we should not interpret this field,
			// if it has some value.
			if ( defaults.contains("additional_Values") )
				strAdditionalValues = null;
		}
		
		// The same entry serves both to record a parse error and to receive the new configuration.
		SessionData data = modelSessionKonfigurieren.getSessionData(is2id);

		// Null or empty text leaves additionalValues as the binding produced it.
		if ( (strAdditionalValues != null) && (!strAdditionalValues.equals("")) ) {
			ObjectMapper mapper = new ObjectMapper();
	        Map<String, Object> additionalValues = null;
	        
			try {
				// The text must be a JSON object. An array or plain value fails to map to
				// Map<String, Object> and is handled like any other parse error.
				additionalValues = mapper.readValue(strAdditionalValues, new TypeReference<Map<String, Object>>() {} );
			} catch (Exception e) {//parsing error
				// The error is stored for errorPopup and then rethrown, so the request fails as
				// well.
				data.setLatestException(e);
				throw e;
			} 
			 cfg.setAdditionalValues(additionalValues);
		}
		
		// keep the documents already configured in the session
		cfg.setDocuments(data.getSessionConfiguration().getDocuments());	
		// The document list is copied from the old configuration before that configuration is
		// replaced. In the opposite order, uploaded documents would be read from the new cfg,
		// which has none bound from this form.
		data.setSessionConfiguration(cfg);
	}

	// Several URLs end in "&docid=" so the page can append an id, for example
	// "sessionKonfigurieren/upload/table?is2id=7&docid=" followed by "3".
	@RequestMapping(value = "/upload", method = RequestMethod.GET)
	public String sessionKonfigurierenUploadGET(
			@RequestParam("is2id") String is2id,
			ModelMap model) {
		
		model.addAttribute("getDocids", createSessionKonfigRelativeURL("/upload/docidlist", is2id));
		model.addAttribute("exportURL", createSessionKonfigRelativeURL("/export", is2id));
		model.addAttribute("getTable", createSessionKonfigRelativeURL("/upload/table", is2id) + "&docid=");
		model.addAttribute("getDocSelect", createSessionKonfigRelativeURL("/upload/docselect", is2id) + "&docid=");
		model.addAttribute("postFile", createSessionKonfigRelativeURL("/upload/file", is2id));
		model.addAttribute("postConfig", createSessionKonfigRelativeURL("/upload/config", is2id));
		model.addAttribute("postConfigSignatures", createSessionKonfigRelativeURL("/upload/config/signatures", is2id) + "&docid=");
		model.addAttribute("deleteDoc", createSessionKonfigRelativeURL("/upload/delete", is2id) + "&docid=");
		
		return "start/sessionKonfigurierenUpload";
	}


	// Returned as JSON through the response body converter.
	@ResponseBody
	@RequestMapping(value = "/upload/docidlist", method = RequestMethod.GET)
	public Collection<String> sessionKonfigurierenUploadDocidListGET(
			@RequestParam("is2id") String is2id) {
		Collection<String> docidList = modelSessionKonfigurieren.getSessionData(is2id).getDocIDs();
		return docidList;
	}

	
	// Uploads arrive as the multipart part qqfile and either replace an existing document's
	// content or create a new document.
	@ResponseBody
	@RequestMapping(value = "/upload/file", method = RequestMethod.POST, consumes = "multipart/form-data", produces = {"text/plain","application/json" })
	public String uploadDocument(@RequestParam("is2id") String is2id, @RequestParam(value = "docid", required = false) String docid, @RequestParam("qqfile") MultipartFile file) {
		
		String response = "";
		
		SessionData sessionData = modelSessionKonfigurieren.getSessionData(is2id);
		try {
			byte[] document = file.getBytes();
			String documentName = file.getOriginalFilename();
			String returnedDocid;
			// A docid that is given and already configured keeps its configuration and only gets
			// new bytes and a new name. A missing or unknown docid is treated the same way:
			// addDocument creates a new document and returns its id.
			if ( (docid != null) && (sessionData.hasDocumentConfiguration(docid)) ) {
				sessionData.setDocument(docid, document, documentName);
				returnedDocid = docid;
			} else  
				returnedDocid = sessionData.addDocument(document, documentName);
			
            // The upload widget reads success and docid from this JSON text.
            response = "{\"success\" : true, \"docid\" : \"" + returnedDocid + "\"}";
		} catch (Exception e) {
			// On failure the exception is stored for errorPopup and the response stays empty, so
			// it carries no success flag.
			modelSessionKonfigurieren.getSessionData(is2id).setLatestException(e);
		}
		return response;
	}

	// Binds the document form into a JSONConfigureDocument and stores it under docid, replacing
	// the entry's earlier configuration object.
	@ResponseBody
	@RequestMapping(value = "/upload/config", method = RequestMethod.POST)
	public void sessionKonfigurierenUploadDataPOST(
			@RequestParam("is2id") String is2id,
			@RequestParam("docid") String docid,
			@RequestParam(value = "defaults", required = false) Collection<String> defaults, 
			@ModelAttribute("config") JSONConfigureDocument docConfig) {

		// Set default values for unchecked fields
		if ( (defaults != null) && (defaults.size() > 0) ) {
			// Same default handling as the session data form, applied to the document's fields.
			ConfigureSessionService.setDefaultValues(docConfig, defaults);
		}
		
		modelSessionKonfigurieren.getSessionData(is2id).setDocumentConfiguration(docid, docConfig);
	}

	// Replaces the whole signature collection of one document with the JSON body. docid must name
	// a configured document, because its configuration is used without a check.
	@ResponseBody
	@RequestMapping(value="/upload/config/signatures", method = RequestMethod.POST, consumes="application/json")
	public void setSignatureConfig(@RequestParam("is2id") String is2id,
			@RequestParam("docid") String docid,
			@RequestBody Collection<JSONConfigureSignature> signatureConfig) throws IOException{
		modelSessionKonfigurieren.getSessionData(is2id)
			.getDocumentConfiguration(docid).setSignatures(signatureConfig);
	}
	
  	@RequestMapping(value="/upload/config/signatures", method = RequestMethod.GET, produces ="application/json")
  	@ResponseBody
	public Collection<JSONConfigureSignature> getSignatureConfig(@RequestParam("is2id") String is2id, @RequestParam("docid") String docid) {
  		
		// Returns the collection stored by the POST above, serialized as JSON.
		return modelSessionKonfigurieren.getSessionData(is2id)
			.getDocumentConfiguration(docid).getSignatures();
 	}	

	
	@RequestMapping(value = "/upload/table", method = RequestMethod.GET)
	public String sessionKonfigurierenUploadTableGET(
			@RequestParam("is2id") String is2id,
			@RequestParam("docid") String docid,
			@ModelAttribute("confservice") ConfigureSessionService confService, 
			ModelMap model) {
		// Keeps the id available to the template apart from the configuration's own id field.
		model.addAttribute("id", docid);

		SessionData sessionData = modelSessionKonfigurieren.getSessionData(is2id);
		JSONConfigureDocument document = sessionData.getDocumentConfiguration(docid);
		model.addAttribute("doc", document);
		// Lets the table tell a configured document whose file is missing from one with a file.
		model.addAttribute("isDocumentUploaded", sessionData.isDocumentUploaded(docid));

		// Builds form labels from the document configuration class, as for the session data page.
		Map<String, String> documentMembers = confService.fillFieldNames(document.getClass(), false);
		model.addAttribute("names", documentMembers);
		
		return "start/sessionKonfigurierenUploadTable";
	}

	@RequestMapping(value = "/upload/docselect", method = RequestMethod.GET)
	public String sessionKonfigurierenUploadDocSelectGET(
			@RequestParam("is2id") String is2id,
			@RequestParam("docid") String docid,
			ModelMap model) {

		JSONConfigureDocument document = modelSessionKonfigurieren.getSessionData(is2id).getDocumentConfiguration(docid);
		
		// Only the display name and the id are needed for the select entry.
		model.addAttribute("name", document.getDisplayname());
		model.addAttribute("id", docid);
		
		return "start/sessionKonfigurierenUploadDocSelect";
	}

	@ResponseBody
	@RequestMapping(value = "/upload/delete", method = RequestMethod.GET)
	public void sessionKonfigurierenUploadDelete(
			@RequestParam("is2id") String is2id,
			@RequestParam("docid") String docid) {

		// Deletion uses a GET request to the delete URL with docid appended.
		modelSessionKonfigurieren.getSessionData(is2id).deleteDocument(docid);
	}

	/**
	 * Start an inSign Session. We use network connection, so if an error occures,
	 * store it on the correct SessionData and show it later to the user. 
	 */
	@RequestMapping(value = "/callinSign", method = RequestMethod.GET)
	public @ResponseBody Map<String,String> sessionKonfigurierenCallinSign(
			@RequestParam("is2id") String is2id,
		HttpServletRequest request, ModelMap model) throws Exception {

		SessionData data = modelSessionKonfigurieren.getSessionData(is2id);
		// The factory lookup runs before the session is assembled.
		createDemoSession(data);
			
		Map<String,String> response = new HashMap<String,String>();
		
		Collection<String> docIDs = data.getDocIDs();
		// The first pass clears additionalInfo on the configuration of each uploaded document;
		// entries without a file are left untouched and are also skipped when binaries are
		// attached below.
		for (String internalDocID:docIDs){
			if (data.isDocumentUploaded(internalDocID))
			{
				JSONConfigureDocument doc = data.getDocumentConfiguration(internalDocID);
				doc.setAdditionalInfo(null);
			}
		}
		
		try {
			// A new configuration is built on each call and carries the session settings stored by
			// the data POST.
			InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration();
			configData.setConfigureSession(data.getSessionConfiguration());
			for (String internalDocID:docIDs){
				if (data.isDocumentUploaded(internalDocID))
				{
					byte[] file = data.getBytes(internalDocID);
					String fileName = data.getFileName(internalDocID);
					// Binaries are keyed by the configured document id, not by the internal id
					// used in this store. An internal id "1" whose configuration id is "docA" is
					// sent under "docA".
					String docid = data.getDocumentConfiguration(internalDocID).getId();
					// Each stored byte array is wrapped in a stream, and its length is passed as
					// the size.
					configData.getDocumentBinaries().put(docid, new InSignDocumentInfo(new ByteArrayInputStream(file), fileName, file.length));
				}
			}
			String sessionid = api.createSession(configData);
			// The inSign session id is kept so the status page can later read results for the same
			// session.
			data.setInSignSessionID(sessionid);
			response.put("insignURL", api.createStartURL(sessionid).toString());
		} catch (Exception e) {
			// For a server error, the server's response body becomes the message and the original
			// exception the cause, so the popup shows the server's own text.
			if(e instanceof HttpServerErrorException) {
				data.setLatestException(new Exception(((HttpServerErrorException) e).getResponseBodyAsString(), e));
			} else {
				data.setLatestException(e);
			}
		}
		
		// On failure the map is empty and holds no insignURL.
		return response;
	}
	
	/**
	 * Callback for inSign when it's done.
	 * Redirects to the status page.
	 */
	@RequestMapping(value = "/callback")
	public String callback(
			@RequestParam(value = "is2id") String is2id,
			ModelMap model,
			RedirectAttributes redirectAttributes) throws Exception {

		// A flash attribute survives exactly one redirect, so the status page sees
		// flowStart=status only when reached from here.
		redirectAttributes.addFlashAttribute("flowStart", "status");
		
		// Resolved against the callback URL .../sessionKonfigurieren/callback,
		// "../sessionKonfigurieren/status?is2id=7" leads to
		// .../sessionKonfigurieren/status?is2id=7.
		return "redirect:../" + createSessionKonfigRelativeURL("/status", is2id);
	}



	@RequestMapping(value = "/status", method = RequestMethod.GET)
	public String statusPageGet(
			@RequestParam(value = "is2id") String is2id,
			@ModelAttribute("confservice") ConfigureSessionService confService, 
			ModelMap model, HttpServletRequest request) {
		
		SessionData data = modelSessionKonfigurieren.getSessionData(is2id);
		// Status cannot be shown without the stored inSign session id, so an unknown is2id fails
		// the request instead of rendering.
		if (data == null){
			Log.jlog.error("Fehler beim Laden der Session!");
			throw new RuntimeException("Fehler beim Laden der Session");
		}
		
		// Set before the API calls below, which are handed this same request.
		request.getSession().setAttribute("insignsessionid", data.getInSignSessionID());
		
		Map<String, String> statusFieldNames;
		try {

			createDemoSession(data);
			
			// The status is stored on SessionData as well as in the model, so later requests can
			// use it without asking inSign again.
			data.setSessionStatus(getSessionStatus(request));
			model.addAttribute("status", data.getSessionStatus());
			// Here the field-name flag is true, unlike the configuration pages, which pass false.
			statusFieldNames = confService().fillFieldNames(data.getSessionStatus().getClass(), true);
			model.addAttribute("statusFieldNames", statusFieldNames);

			//Fill documents
			Collection<JSONDocumentData> sessionStatusDocuments = getSessionStatusDocuments(request);
			data.setSessionStatusDocuments(sessionStatusDocuments);
			model.addAttribute("documents", sessionStatusDocuments);
			// Look if documentdata is present to get the fields
			Iterator<JSONDocumentData> docIterator = sessionStatusDocuments.iterator();
			if(docIterator.hasNext()){
				Map<String, String> documentFieldNames = confService().fillFieldNames(docIterator.next().getClass(), true);
				model.addAttribute("documentFieldNames", documentFieldNames);
			}

		} catch (Exception e) {
			// Any failure leaves the model partly filled; the page still renders, and the error
			// waits for the popup.
			data.setLatestException(e);
		}
		
		// The "../" prefix matches the status page's location, and the template appends a docid.
		model.addAttribute("docDownloadLink", "../" + createSessionKonfigRelativeURL("/status/get/file", is2id) + "&docid=");		
		return "start/sessionKonfigurierenStatus";
	}

	public AppConfiguration getAppConfiguration() {
		return appConfiguration;
	}	
	
  	// The special id "envdok" streams the enveloped documents; any other id streams that single
  	// document. Both are copied straight to the response stream.
  	@RequestMapping(value = "/status/get/file", method = RequestMethod.GET, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void getFile(@RequestParam("docid") String docid, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	InputStream doc = null;
  		if (docid.equals("envdok")) {
			doc = api.getDokumentsEnveloped(request, response);
		    IOUtils.copy(doc, response.getOutputStream());
  		} else {  		
  			doc = api.getDocument(docid, request);
		    IOUtils.copy(doc, response.getOutputStream());
  		}
    }
    
    @RequestMapping(value = "/export", method = RequestMethod.GET, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseBody
    public ByteArrayResource exportKonfiguration(@RequestParam("is2id") String is2id, HttpServletResponse response) throws IOException{
    	// For is2id 7 the name is "inSign_DemoSessionKonfiguration#7.json".
    	String fileName = "inSign_DemoSessionKonfiguration#" + is2id + ".json";
    	// The header carries only a filename with no disposition type.
    	response.setHeader("content-disposition", "filename="+fileName);
    	byte[] konfiguration = modelSessionKonfigurieren.exportKonfiguration(is2id);
    	return new ByteArrayResource(konfiguration);
    }

	// Imports a saved configuration under a new id and answers with a redirect to it. The old
	// is2id is used only to store an import error.
	@ResponseBody
	@RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "multipart/form-data", produces = {"text/plain","application/json" })
	public String importKonfiguration(@RequestParam("is2id") String is2id, @RequestParam("qqfile") MultipartFile file){		
		String redirect = "";
		try{
			String id = modelSessionKonfigurieren.importKonfiguration(file.getBytes());
            // With an empty path, createSessionKonfigRelativeURL gives
            // "sessionKonfigurieren?is2id=<new id>", the entry page for the imported data.
            redirect = "{\"success\" : true, \"redirectURL\" : \"" + createSessionKonfigRelativeURL("", id) + "\"}"; 
		}catch(Exception e){
			// On failure the answer stays empty, and the error appears in the popup of the page
			// that started the import.
			modelSessionKonfigurieren.getSessionData(is2id).setLatestException(e);
		}
		return redirect;
	}
    
	@ResponseBody
	@RequestMapping(value = "/replay", method = RequestMethod.POST, consumes = "application/json", produces="application/json")
	public String replayKonfiguration(@RequestBody JSONConfigureSession configureSession) {
		// Same as the file import, but the configuration comes as a JSON body. A failure here is
		// not stored on any SessionData and fails the request.
		String id = modelSessionKonfigurieren.importKonfiguration(configureSession);
        return "{\"success\" : true, \"redirectURL\" : \"" + createSessionKonfigRelativeURL("", id) + "\"}"; 
	}

	@RequestMapping(value = "/errorPopup", method = {RequestMethod.GET, RequestMethod.POST})
    public String errorPopup(@RequestParam("is2id") String is2id, ModelMap map, HttpServletRequest request) throws NoSuchRequestHandlingMethodException {
		SessionData data = modelSessionKonfigurieren.getSessionData(is2id);
		Exception exception = data.getLatestException();
		// Read and clear happen together, so each stored error is shown once; a second call finds
		// nothing.
		data.setLatestException(null);
		
		if (exception != null){
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			map.put("errMsg", exception.getMessage());
			map.put("stackTrace", stringWriter.toString());

			String ueberschrift = "";
			// IOException gets the heading for errors in the configurable demo session; every
			// other exception is shown as an error while calling inSign.
			if(exception instanceof IOException){
				ueberschrift = "Fehler in der konfigurierbaren Demosession";
			}else{
				ueberschrift = "Fehler beim Aufruf von inSign!";
			}
			map.put("ueberschrift", ueberschrift);
			
			return "start/sessionKonfigurierenErrorPopup";
		} else {  // will result in a 404 HTTP error (no such handler)
			throw new NoSuchRequestHandlingMethodException(request);
		}
	}

	//<-------------- aux methods -----------------
    private String createSessionKonfigRelativeURL(String replacement, String is2id){
    	// The placeholder is replaced by the path. "/status" with id 7 gives
    	// "sessionKonfigurieren/status?is2id=7", and an empty path gives
    	// "sessionKonfigurieren?is2id=7". is2id is inserted as given.
    	String page = "##page##";
		String pageURL = "sessionKonfigurieren" + page + "?is2id=" + is2id;
		return pageURL.replace(page, replacement);
	}
    
	// Looks up the demo session by a fixed name and casts it. If the factory returned another
	// type, this would throw ClassCastException.
	private DemoSession1KonfigurationUeberSchnittstelle createDemoSession(SessionData data) {
		DemoSession1KonfigurationUeberSchnittstelle demoSession = ( DemoSession1KonfigurationUeberSchnittstelle )demoSessionFactory.createDemoSession("demoSession1KonfigurationUeberSchnittstelle");
		return demoSession;
	}

	private JSONSessionStatusResult getSessionStatus(HttpServletRequest request)
			throws Exception {
		// Status of the inSign session, fetched from the API with the current request.
		return api.getstatus(request);
	}

	private Collection<JSONDocumentData> getSessionStatusDocuments(HttpServletRequest request)
			throws Exception {
		// Only the document collection of the API's answer is kept.
		return api.getDocList(request).getDocuments();
	}
	
	/**
	 * Get the list of GUI properties by API.
	 */
	private JSONGUIPorpertiesList getPropertiesList(HttpServletRequest request) throws Exception {
		 // Asks the API for its list of known GUI properties; the request parameter is passed in
		 // but not handed to this call.
		 return api.getGUIPropertiesList();
	}

}
