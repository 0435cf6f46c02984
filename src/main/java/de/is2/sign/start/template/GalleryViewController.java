/*
 * Serves the template gallery under start/gallery for signed-in users. It renders the gallery page
 * with the templates the user owns or that are shared with the user or the user's groups, and
 * offers JSON endpoints to share, unshare, rename, delete, import and export templates and to look
 * up groups for autocompletion. Opening a template deep-copies it into a new non-template session
 * and redirects into that session. When the current user's meta info is present, opening first
 * goes through an external payment step. A random token keys the pending request parameters in the
 * in-memory paymentTokens map until openpayed reads them back. Ownership checks compare the stored
 * owner with the current user name ignoring case; access also allows the public user and any
 * matching share entry.
 */
package de.is2.sign.start.template;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;

import de.is2.insign.aufruferdemo.ldapservices.Group;
import de.is2.messages.IS2MessageSource;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.security.InSignUserServiceStart;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.AufruferDemoAdminService;
import de.is2.sign.service.DemoSessionFactory;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.SessionTemplate;
import de.is2.sign.service.model.accessor.InSignSessionFactory;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONSpringMessages;
import de.is2.sign.service.rest.json.JSONUploadResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping(value="start/gallery")
@Secured("ROLE_INSIGN_USER")
public class GalleryViewController implements PropertyReloadingWatcher {
	
	// Source for payment tokens, which grant access to payed sessions
	private static final SecureRandom TOKEN_RANDOM = new SecureRandom();
	
	@Autowired
	@Qualifier("sessionDAO")
	private ISessionDAO sessiondao;
	
	@Autowired
	private SessionAccessor sessionAccessor;
	
	@Autowired
	private InSignSessionFactory inSignSessionFactory;
	
	
	@Autowired
	private SessionTemplateInSignService sessionTemplateInSignService;
	
	@Autowired
	private InSignUserServiceStart userServiceStart;
	
	@Autowired
	private SecurityInfo securityInfo;
	
	@Autowired
	private IS2MessageSource messageSource;
	

	@Autowired
	private DemoSessionFactory demoSessionFactory;
	
	@Resource
	private AppConfiguration appConfiguration;
	
	@Autowired
	private SessionCrudRepository sessionRepository;
	
	@Autowired
	@Qualifier("aufruferDemoAdminService")
	private AufruferDemoAdminService adminServices;
	
	/**
	 * Read once at startup and handed unchanged to the gallery view.
	 */
	@Value("${toast.hide.time.integer}")
	private int toastHideTime;
	
	/**
	 * Comma-separated list of group names (or user names) whose members see the sharing controls;
	 * addSharingAllowed splits and trims it.
	 */
	@Value("${templates.share.allowed}")
	private String templatesShareAllowed;
	
	@Value("${cookie.hinweis.aktiv}")
	private String cookieAktiv;
	
	@Value("${cookie.link.datenschutz}")
	private String cookieLink;
	
	
	
	/**
	 * Maps a payment token to the parameters needed to resume the request after payment. The
	 * preopen handlers write it and openPayedTemplateSession reads it; a token's presence in this
	 * map is what lets the paid open proceed.
	 */
	private Map<String,Map<String,String>> paymentTokens = new HashMap<>();

	/**
	 * Renders the gallery page; changepw defaults to false and reaches the view as changePW.
	 */
	@RequestMapping(method= RequestMethod.GET,produces= "text/html")
	public String index(Model model, HttpServletRequest request, @RequestParam(defaultValue = "false", value = "changepw", required = false) boolean changepw) throws IOException{
		
	
		model.addAttribute("changePW", changepw);
		addGalleryModel(model, request);
		return "start/gallery";
	}

	/**
	 * Fills the model for the gallery view: the visible templates, sharing flag, public user name,
	 * localized messages as JSON, the gallery demos and the cookie notice settings.
	 */
	private void addGalleryModel(Model model, HttpServletRequest request ) throws JsonProcessingException {
	
		// LinkedHashSet keeps the DAO's iteration order while dropping duplicate templates.
		Set<SessionTemplate> distinctTemplates = new LinkedHashSet<SessionTemplate>();
		String nameOfCurrentUser = userServiceStart.getNameOfCurrentUser();	
		// The user name is appended to the group collection so the DAO can match templates shared
		// either with one of the user's groups or with the user directly.
		Collection<String> share = userServiceStart.getGroupsOfCurrentUser();		
		share.add(nameOfCurrentUser);
		Set<SessionTemplate> ownTemplates = sessiondao.findTemplateByUserAndShare(nameOfCurrentUser, share);
		distinctTemplates.addAll(ownTemplates);
		
		// addSharingAllowed trims this same collection in place with retainAll, so it must run
		// after the DAO query has used the full list.
		addSharingAllowed(share, model);
		
		model.addAttribute("templates", distinctTemplates);
		model.addAttribute("usernamePublic",sessionTemplateInSignService.getUsernamePublic());		
		model.addAttribute("doAjax", "false");
		model.addAttribute("securityInfo",securityInfo);
		// Exposes this controller's public methods to the view.
		model.addAttribute("viewController",this);
		model.addAttribute("toastHideTime",toastHideTime);
		
		// The messages are serialized to a JSON string so the page can embed them as one model
		// value.
		ObjectMapper mapper = new ObjectMapper();
		JSONSpringMessages ret = new JSONSpringMessages();
		ret.setMessages(messageSource.getAllMessages(request));
		model.addAttribute("messages", mapper.writeValueAsString(ret.getMessages()));
		model.addAttribute("demos", demoSessionFactory.getAvailable(DemoSession.Views.GALLERY)  );
		model.addAttribute("callbackURL", "/start/gallery");
		model.addAttribute("page", "gallery");
		model.addAttribute("cookieaktiv", cookieAktiv);
		model.addAttribute("cookielink", cookieLink);
	}
	
	
	
	/**
	 * Sets sharingAllowed when any entry of currentGroups also appears in the configured list.
	 * Example: property "sales, hr" and groups [sales, it, alice] leave [sales] after retainAll,
	 * so sharing is true. The caller's collection is modified.
	 */
	private void addSharingAllowed(Collection<String> currentGroups, Model model) {
		boolean sharing = false;	
		
	    List<String>allowedCollection =Splitter.on(',').trimResults().splitToList(templatesShareAllowed);
		
	    currentGroups.retainAll(allowedCollection);
		
		if(CollectionUtils.isNotEmpty(currentGroups)) {
			
			sharing = true;
		}
		model.addAttribute("sharingAllowed",sharing);
	}
	
	
	/**
	 * Returns a JSON array of group entries for a search string, built the same way as the
	 * autocomplete results. A blank group parameter yields "[]".
	 */
	@RequestMapping(value={"/modelmap"}, method={RequestMethod.GET, RequestMethod.POST}, produces={"application/json", "application/xml"})
	@ResponseBody
	public String getGroupModelMap(@RequestParam("group") String group, ModelMap model, HttpServletRequest request) throws JsonProcessingException {
		
		ObjectMapper om = new ObjectMapper();
		ArrayList<Object> ret = new ArrayList<Object>();
		
		if (StringUtils.isNotBlank(group)) {
			// Removes a leading "GROUP:" marker, so "GROUP:sales" becomes "sales" and a plain
			// "sales" passes through unchanged.
			group = StringUtils.strip(group).replaceAll("GROUP:(.*)", "$1");
			
			for (Group groupobj : this.userServiceStart.findGroup(group)) {
				HashMap<String, String> m = new HashMap<String, String>();
				ret.add(m);
				this.mapGroupToModel(group, groupobj, m);
			}
		}

		return om.writeValueAsString(ret);
	}

	/**
	 * Builds a JSON array of group entries for the group shares of a template. Only share values
	 * containing "GROUP_" are considered, and "ROLE_" is removed before the lookup, so
	 * "ROLE_INSIGN_GROUP_sales" is looked up as "INSIGN_GROUP_sales". A null share list yields
	 * "[]", and groups the user service does not find are skipped.
	 */
	public String calcUserInputTokens(SessionTemplate template) throws JsonProcessingException {

		
		ObjectMapper om = new ObjectMapper();
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		Group groupobj;

		for (String share : CollectionUtils.emptyIfNull(template.getShare())) {
			if (share.contains("GROUP_")) {
				groupobj = this.userServiceStart.getGroupWithID(share.replace("ROLE_", ""));

				if (groupobj != null) {
					HashMap<String, String> m = new HashMap<String, String>();
					ret.add(m);
					this.mapGroupToModel("", groupobj, m);
				}
			}
		}

		return om.writeValueAsString(ret);
	}
	
	/**
	 * Starts an editing session for a new template owned by the current user and redirects into
	 * it.
	 */
	@Secured({"ROLE_INSIGN_USER", "RUN_AS_INSIGN_CONTROLLER"})
	@RequestMapping(value="/new", method=RequestMethod.GET, produces="text/html")
	public RedirectView createNewTemplate( HttpServletRequest request) throws Exception {
		
		String sessionHandle = sessionTemplateInSignService.createInSignSessionForTemplateCreation(userServiceStart.getNameOfCurrentUser(),request);
		return this.createRedirectToInSignSession(sessionHandle);
	}

	
	/**
	 * Target after template creation: copies the editor session's content into the stored
	 * template, then returns to the gallery anchored at that session id.
	 */
	@RequestMapping(value="/new/callback", method=RequestMethod.GET, produces="text/html")
	public RedirectView callbackNewTemplate(@RequestParam String insignsessionid,Model model, RedirectAttributes redirectAttrs  ) throws Exception{		
		sessionTemplateInSignService.fillSessionTemplateFromInSignSession(insignsessionid);
		return this.redirectToTemplateList(insignsessionid);
		
	}

	
	/**
	 * Opens a new empty session, going through payment when the user has meta info. Null meta info
	 * means no payment step and a direct redirect to the new-session page. An empty map is treated
	 * as unusable and fails.
	 */
	@Secured({"ROLE_INSIGN_USER", "RUN_AS_INSIGN_CONTROLLER"})
	@RequestMapping(value={"/preopenEmpty"}, method={RequestMethod.GET, RequestMethod.POST}, produces={"text/html"})
	public RedirectView preopenEmptySession(@RequestParam("name") String name, HttpServletRequest request) throws Exception {
		
		HashMap<String,Object> metaInfo = userServiceStart.getMetaInfoOfCurrentUser();
		if (metaInfo == null)
			return new RedirectView("/start/newsession?name="+name+"&callbackURL=/start/gallery",true);
		else if (metaInfo.isEmpty())
			throw new Exception("Error parsing String metaInfo for Payment URL");
		
		// Sixteen letters and digits drawn from TOKEN_RANDOM; this token is the key of
		// paymentTokens and the proof of payment later.
		String token = RandomStringUtils.random(16, 0, 0, true, true, null, TOKEN_RANDOM);
		String sessionid = RandomStringUtils.randomAlphanumeric(32);
		Map<String,String> param = new HashMap<>();
		param.put("name",name);
		// A non-empty callbackURL marks this entry as a new-session request when
		// openPayedTemplateSession reads it back.
		param.put("callbackURL","/start/gallery");
		paymentTokens.put(token, param);
		// Not context-relative, so the payment URL from the meta info is used as given, with token
		// and sessionid added as query parameters.
		return new RedirectView( metaInfo.get("createpayment")+"?token="+token+"&sessionid="+sessionid );
	}
	
	/**
	 * Same payment flow as preopenEmptySession, but for opening an existing template. Without meta
	 * info the template is opened at once with no server-side callback.
	 */
	@Secured({"ROLE_INSIGN_USER", "RUN_AS_INSIGN_CONTROLLER"})
	@RequestMapping(value={"/preopen"}, method={RequestMethod.GET, RequestMethod.POST}, produces={"text/html"})
	public RedirectView preopenTemplateSession(@RequestParam("sessionid") String sessionid, @RequestParam("displayName") String displayName, 
			@RequestParam("displayCustomer") String displayCustomer, HttpServletRequest request) throws Exception {
		
		HashMap<String,Object> metaInfo = userServiceStart.getMetaInfoOfCurrentUser();
		if (metaInfo == null)
			return this.openTemplateSession(sessionid,displayName,displayCustomer,null,request);
		else if (metaInfo.isEmpty())
			throw new Exception("Error parsing String metaInfo for Payment URL");
		
		String token = RandomStringUtils.random(16, 0, 0, true, true, null, TOKEN_RANDOM);
		Map<String,String> param = new HashMap<>();
		param.put("sessionid",sessionid);
		param.put("displayName",displayName);
		param.put("displayCustomer",displayCustomer);
		// An empty callbackURL marks this entry as a template open for openPayedTemplateSession.
		param.put("callbackURL","");
		paymentTokens.put(token, param);
		return new RedirectView( metaInfo.get("createpayment")+"?token="+token+"&sessionid="+sessionid );
	}
	
	/**
	 * Resumes a request after payment. A token not present in paymentTokens fails with "Unpayed
	 * access".
	 */
	@Secured({"ROLE_INSIGN_USER", "RUN_AS_INSIGN_CONTROLLER"})
	@RequestMapping(value={"/openpayed"}, method={RequestMethod.GET, RequestMethod.POST}, produces={"text/html"})
	public RedirectView openPayedTemplateSession(@RequestParam("token") String token, HttpServletRequest request) throws Exception {
		
		Map<String,String> data = paymentTokens.get(token);
		if (data == null)
			throw new Exception("Unpayed access");
		
		HashMap<String,Object> metaInfo = userServiceStart.getMetaInfoOfCurrentUser();
		if (metaInfo.isEmpty())
			throw new Exception("Error parsing String metaInfo for Payment URL");
		
		String callback = data.get("callbackURL");
		// The finishpayment URL with the same token is set as server-side callback on the session
		// that is opened or created.
		String serverSideCallback = metaInfo.get("finishpayment").toString()+"?token="+token;
		// An empty callbackURL selects the template branch; any other value sends the user to the
		// new-session page with name, callbackURL and serverSideCallback in the query.
		if (callback == "")
			return this.openTemplateSession(data.get("sessionid"),data.get("displayName"),data.get("displayCustomer"),serverSideCallback,request);
		else 
			return new RedirectView("/start/newsession?name="+data.get("name")+"&callbackURL="+callback+"&serverSideCallback="+serverSideCallback,true);
	}
	
	
	/**
	 * Copies an accessible template into a new working session and redirects into it. A missing
	 * template or a template the user may not access fails with "No access to template".
	 */
	@Secured({"ROLE_INSIGN_USER", "RUN_AS_INSIGN_CONTROLLER"})
	private RedirectView openTemplateSession(@RequestParam("sessionid") String sessionid, @RequestParam("displayName") String displayName, 
			@RequestParam("displayCustomer") String displayCustomer, String serverSideCallback, HttpServletRequest request) throws Exception {
		
		Session sessionTemplate = this.getSessionTemplate(sessionid);
		if (sessionTemplate == null || !this.isAccessibleForRequestingUser(sessionTemplate))
			throw new Exception("No access to template");
		// The deep copy is owned by the current user; the template itself stays unchanged.
		Session newSession = inSignSessionFactory.deepCopy(sessionTemplate,securityInfo.getUserName());
		// Double quotes are stripped from both display values, e.g. Offer "A" becomes Offer A.
		newSession.setDisplayname(displayName.replaceAll("\"", ""));
		newSession.setDisplaycustomer(displayCustomer.replaceAll("\"", ""));
		newSession.setIsTemplate(false);
		// Clearing the share list keeps the copy from being visible to the groups the template was
		// shared with.
		newSession.setShare(null);
		SessionConfigMutable sessionConfigMutable = newSession.getSessionConfigMutable();
		// Only the paid path passes a callback; otherwise the copied config keeps whatever
		// callback it already had.
		if (serverSideCallback!=null)
			sessionConfigMutable.setServerSideCallBackURL(serverSideCallback);
		newSession.setSessionConfigMutable(sessionConfigMutable);
		
		
		
		// The copy is registered in the session store before saveSession, which receives only its
		// id.
		sessionAccessor.getSessionStore().addSession(newSession);		
		this.saveSession(newSession.getId());
		return this.createRedirectToInSignSession(newSession.getId());
	}
	
	@Transactional
	public void saveSession(String sessionid){
		sessionAccessor.saveSession(sessionid);
	}
	
	/**
	 * Returns the Session Template to the given session id
	 */
	private Session getSessionTemplate(String sessionid) {
		return sessionAccessor.loadSession(sessionid,null,null);
	}
	
	/**
	 * Deletes a template if the requester owns it. A missing template returns null, giving an
	 * empty body with status 200.
	 */
	@RequestMapping(value={"/delete"}, method={RequestMethod.GET, RequestMethod.POST}, produces={"application/json"})
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	public JSONBasicResult deleteSessionTemplateConfirmation(@RequestParam("sessionid") String sessionid, HttpServletRequest request) throws Exception {
		
		Session templateToDelete = getSessionTemplate(sessionid);
		
		if(templateToDelete == null)
			return null;
				
		String displayname = templateToDelete.getDisplayname();
		String user = templateToDelete.getUser();
		
		String message = "OK";
		
		
		if (isOwnedByRequestingUser(user)) {
			// The session is removed both from the session store and through the accessor under
			// its owner name.
			sessionAccessor.getSessionStore().deleteSession(sessionid);
			sessionAccessor.deleteSession(sessionid, templateToDelete.getUser());
			
			message =  this.getMessage("application.templates.delete.success", new Object[]{displayname}, request);
			return this.getJsonBasicResult(sessionid, message, 0);

		}

		// For a non-owner, templates of the public user get their own message; all others get the
		// generic delete error. Both answer with error 1.
		if(user.equalsIgnoreCase(sessionTemplateInSignService.getUsernamePublic())){			
		  message = getMessage("application.templates.isPublic", null, request);						
		}else {
			message = this.getMessage("application.templates.delete.error", null, request);
		}	

		return this.getJsonBasicResult(sessionid, message, 1);
	}

	/**
	 * Wraps a message and error code into the JSON result and logs it at debug level with the
	 * session id. The share handlers use 0 for success and 1, 2 and 3 for the different failures.
	 */
	private JSONBasicResult getJsonBasicResult(@RequestParam String sessionid, String message, int errorid) {
		JSONBasicResult ret = new JSONBasicResult();
		Log.jlog.debug(message + " ID: " + sessionid);
		ret.setError(errorid);
		ret.setMessage(message);
		return ret;
	}

	private String getMessage(String key, Object[] params, HttpServletRequest request) {
		return messageSource.getMessage(key, params, request);
	}
	

	/**
	 * Shares an owned template with one or more groups. Non-owners and unknown templates get null.
	 */
	@RequestMapping(value={"/share"}, method={RequestMethod.PUT, RequestMethod.POST}, produces={"application/json", "application/xml"})
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	@Transactional
	public JSONBasicResult shareSessionTemplateConfirmation(@RequestParam String sharewith, @RequestParam String sessionid, HttpServletRequest request) throws Exception {
		Session session = this.getSessionTemplate(sessionid);
		if ((session == null) || (!this.isOwnedByRequestingUser(session.getUser()))) 
			return null;
		
		String message = "OK";

		if (StringUtils.isNotBlank(sharewith)) {
			
			// Tokens are separated by comma or semicolon, e.g. "GROUP:sales; GROUP:hr" gives
			// "GROUP:sales" and " GROUP:hr", which are then stripped.
			String[] shareWithTokens = sharewith.split("[,;]");
			for (String shareWithToken : shareWithTokens) {
				if (!StringUtils.isBlank(shareWithToken)) {
					shareWithToken = StringUtils.strip(shareWithToken);
					// Sharing with "user:" plus the owner's own name is rejected with error 1.
					if (shareWithToken.equalsIgnoreCase("user:" + session.getUser())) {
						
					    message = getMessage("application.templates.error.cannotShareWithYourself",null,request);
					    
					    return this.getJsonBasicResult(sessionid, message, 1); 
					}
					// matches needs the whole token to fit, so only tokens starting with "GROUP:"
					// pass; anything else returns error 3.
					if (!shareWithToken.matches("GROUP:(.*)")) {
					    message = getMessage("application.templates.error.group",new Object[]{shareWithToken},request)+".";								
					    return this.getJsonBasicResult(sessionid, message, 3); 
					}
					shareWithToken = shareWithToken.replaceAll("GROUP:(.*)", "$1");

					// The user may only share with groups they belong to; otherwise error 2 with
					// both messages joined.
					if (!this.userServiceStart.isCurrentUserInGroup(shareWithToken)) {				
						message = getMessage("application.templates.error.group",new Object[]{shareWithToken},request);
						message+= getMessage("application.templates.error.notInGroup",null,request);
						
					    return this.getJsonBasicResult(sessionid, message, 2);
					}
					
			
					// The success message names the last group handled. The share entry gets the
					// role prefix, so "sales" is stored as "ROLE_INSIGN_GROUP_sales", the form
					// isAccessibleForRequestingUser and calcUserInputTokens read.
					message = getMessage("application.templates.share.groups.success",new Object[]{shareWithToken},request);					
					shareWithToken = "ROLE_INSIGN_GROUP_" + shareWithToken;
					session.addShared(shareWithToken);
				}
			}
			// Persisted once after all tokens are processed.
			this.saveSession(session.getId());
		}
	
		
	
		return this.getJsonBasicResult(sessionid, message, 0);
	}

	/**
	 * Removes group shares from an owned template, using the same token syntax and role prefix as
	 * sharing.
	 */
	@RequestMapping(value={"/share"}, method={RequestMethod.DELETE}, produces={"application/json", "application/xml"})
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	@Transactional
	public JSONBasicResult unshareSessionTemplate(@RequestParam String sharewith, @RequestParam String sessionid, HttpServletRequest request) throws Exception {
		Session templateToShare = this.getSessionTemplate(sessionid);
		String owner = templateToShare.getUser();
		
		String message ="OK";
		
		if (this.isOwnedByRequestingUser(owner) && StringUtils.isNotBlank(sharewith)) {
			String[] unshareWithTokens = sharewith.split("[,;]");
			for (String unshareWithToken : unshareWithTokens) {
				if (!StringUtils.isBlank(unshareWithToken)) {
					unshareWithToken = StringUtils.strip(unshareWithToken);
					// Tokens without "GROUP:" are not removed, but they still become the text of
					// the returned message.
					if (unshareWithToken.matches("GROUP:(.*)")) {
						unshareWithToken = "ROLE_INSIGN_GROUP_" + unshareWithToken.replaceAll("GROUP:(.*)", "$1");
						templateToShare.removeShared(unshareWithToken);
					}

			        message = getMessage("application.templates.unshare",new Object[]{unshareWithToken},request);					
				}
			}

			this.saveSession(sessionid);
		}

		return this.getJsonBasicResult(sessionid, message, 0);
	}

	@RequestMapping(value={"/autocomplete"}, method={RequestMethod.GET, RequestMethod.POST}, produces={"application/json", "application/xml"})
	@ResponseBody
	public List<Object> autocompleteShareToken(@RequestParam("term") String input, RedirectAttributes redirectAttrs, ModelMap model, HttpServletRequest request) throws Exception {
		
		ArrayList<Object> ret = new ArrayList<Object>();
		input = StringUtils.strip(input).replaceAll("GROUP:(.*)", "$1");
		
		for (Group elem : this.userServiceStart.findGroup(input)) {
			HashMap<String, String> m = new HashMap<String, String>();
			ret.add(m);
			this.mapGroupToModel(input, elem, m);
		}

		return ret;
	}

	/**
	 * Fills one autocomplete entry for a group. Example: input "sal" and short id "Sales" give
	 * label "Gruppe Sales" and markedlabel "Gruppe <b>Sal</b>es".
	 */
	private void mapGroupToModel(String input, Group elem, HashMap<String, String> m) {
		String label = "Gruppe " + elem.getShortID();
		
		m.put("label", label);	
		// Pattern.quote makes the input match literally, and (?i) makes it case-insensitive.
		String markedlabel = label.replaceAll("(?i)(" + Pattern.quote(input) + ")", "<b>$1</b>");
		m.put("markedlabel", markedlabel);
		// Default icon: an avatar URL keyed by the MD5 hex of the lower-cased short id plus
		// "@groups.example".
		m.put("icon", "https://www.gravatar.com/avatar/" +DigestUtils.md5Hex((elem.getShortID()+"@groups.example").toLowerCase()) + "?d=robohash");
		// The "GROUP:" value is the token form that the share and unshare endpoints accept.
		m.put("value", "GROUP:"+elem.getShortID());
		m.put("id", elem.getShortID());
		
		try {
			// jpegPhoto is preferred and photo is the fallback; only a non-empty byte array
			// replaces the default icon with an inline base64 JPEG.
			byte[] photo = (byte[])elem.getOptionalAttributes().get("jpegPhoto");
			if(photo == null || photo.length == 0) {
				photo = (byte[])elem.getOptionalAttributes().get("photo");
			}
			if(photo != null && photo.length > 0) {
				m.put("icon", "data:image/jpeg;base64,"+Base64Utils.encodeToString(photo));
			}
						
		}catch(Exception exp) {
			Log.jlog.error("error reading ldap photo", exp);
		}
	}

	/**
	 * Renames a template for its owner, whose name is read from the database. For anyone else with
	 * access, it stores a copy owned by the current user; the new display name is not applied to
	 * that copy.
	 */
	@RequestMapping(value={"/edit"}, method={RequestMethod.GET, RequestMethod.POST})
	@ResponseStatus(value=HttpStatus.OK)
	public void editSessionTemplate(@RequestParam String sessionid, @RequestParam String displayName) throws Exception {
		
		if (this.isOwnedByRequestingUser(sessionAccessor.getSessionOwnerFromDB(sessionid))) {
		
			Session session = this.getSessionTemplate(sessionid);
			session.setDisplayname(displayName);
			// The DAO persists the new display name by session id.
			sessiondao.saveDisplayNames(displayName, sessionid);				
			
		
		} else {
			// Not the owner: store a copy of the template for the current user
			Session sessionTemplate = this.getSessionTemplate(sessionid);
			if (sessionTemplate == null || !this.isAccessibleForRequestingUser(sessionTemplate))
				throw new Exception("No access to template");
		Session newSession = inSignSessionFactory.deepCopy(sessionTemplate,securityInfo.getUserName());
		sessionAccessor.getSessionStore().addSession(newSession);		
		this.saveSession(newSession.getId());
	}
	}

	
	
	/**
	 * Context-relative redirect to the gallery with the session id as fragment.
	 */
	private RedirectView redirectToTemplateList(String id) {
		return new RedirectView("/start/gallery#"+id,true);
	}
	
	/**
	 * The start URI comes from the template service and is resolved relative to the application
	 * context.
	 */
	private RedirectView createRedirectToInSignSession(String sessionHandle) throws Exception {
		URI startURI = sessionTemplateInSignService.createContextRelativeStartUri(sessionHandle);
		boolean isContextRelative = true;
	    return new RedirectView(startURI.toString(),isContextRelative);
	}

	
	/**
	 * Case-insensitive, so "Alice" owns templates stored for "alice".
	 */
	private boolean isOwnedByRequestingUser(String owner){
		return owner.equalsIgnoreCase(userServiceStart.getNameOfCurrentUser());
	}

	/**
	 * Access is granted to the owner and for templates of the public user. Otherwise any overlap
	 * between the template's share list and the user's groups plus user name grants access.
	 */
	private boolean isAccessibleForRequestingUser(Session template) {
		String owner = template.getUser();
		if (owner != null && (isOwnedByRequestingUser(owner)
				|| owner.equalsIgnoreCase(sessionTemplateInSignService.getUsernamePublic())))
			return true;
		// The groups are copied into a new list before the user name is added, so the collection
		// returned by the user service is not modified.
		Collection<String> share = new ArrayList<String>(userServiceStart.getGroupsOfCurrentUser());
		share.add(userServiceStart.getNameOfCurrentUser());
		return CollectionUtils.containsAny(CollectionUtils.emptyIfNull(template.getShare()), share);
	}
	

	@Secured("ROLE_INSIGN_GROUP_IS2_IM_EXPORT")
	@RequestMapping(value="/import", method={RequestMethod.GET, RequestMethod.POST}, consumes="multipart/form-data", produces="application/json")
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	 public JSONUploadResult importTemplatesMultipart(HttpServletRequest request, InputStream stream) throws IOException{
		privateImport(stream);
		JSONUploadResult ret = new JSONUploadResult();
		// The same localized upload.success text fills both the success and the message fields.
		ret.setSuccess(messageSource.getMessage("upload.success", request));
		ret.setMessage(messageSource.getMessage("upload.success", request));
		ret.setError(0);
		return ret;
	}

	@Secured("ROLE_INSIGN_GROUP_IS2_IM_EXPORT")
	@RequestMapping(value="/import", method={RequestMethod.GET, RequestMethod.POST}, consumes="multipart/form-data", produces="text/html")
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	public String importTemplatesMultipart(HttpServletRequest request, HttpServletResponse response, InputStream stream) throws IOException{
		privateImport(stream);
		// HTML variants return a fixed JSON string rather than the localized result.
		return "{\"success\":\"Dokument erfolgreich empfangen\"}";
	}
	
	@Secured("ROLE_INSIGN_GROUP_IS2_IM_EXPORT")
	@RequestMapping(value="/importie", method={RequestMethod.GET, RequestMethod.POST}, consumes="multipart/form-data", produces="text/html")
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	public String importTemplatesIE(HttpServletRequest request, HttpServletResponse response, InputStream stream) throws IOException{
		privateImport(stream);
		return "{\"success\":\"Dokument erfolgreich empfangen\"}";
	}
	
	@Secured("ROLE_INSIGN_GROUP_IS2_IM_EXPORT")
	@RequestMapping(value="/import", method={RequestMethod.GET, RequestMethod.POST}, consumes=MediaType.APPLICATION_OCTET_STREAM_VALUE, produces="application/json")
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	public JSONUploadResult importTemplates(HttpServletRequest request, InputStream stream) throws IOException{
		privateImport(stream);
		JSONUploadResult ret = new JSONUploadResult();
		ret.setSuccess(messageSource.getMessage("upload.success", request));
		ret.setMessage(messageSource.getMessage("upload.success", request));
		ret.setError(0);
		return ret;
	}
	
	
	@Secured("ROLE_INSIGN_GROUP_IS2_IM_EXPORT")
	@RequestMapping(value="/import", method={RequestMethod.GET, RequestMethod.POST}, consumes=MediaType.APPLICATION_OCTET_STREAM_VALUE, produces="text/html")
	@ResponseStatus(value=HttpStatus.OK)
	@ResponseBody
	public String importTemplates(HttpServletRequest request, HttpServletResponse response, InputStream stream) throws IOException{
		privateImport(stream);
		return "{\"success\":\"Dokument erfolgreich empfangen\"}";
	}

	/**
	 * Imports always belong to the current user, whichever handler received the stream.
	 */
	private void privateImport(InputStream stream) throws IOException {
		String user = userServiceStart.getNameOfCurrentUser();
		sessionTemplateInSignService.templateImport(stream,user);
	}

	/**
	 * Downloads all templates owned by the current user as one JSON attachment.
	 */
	@Secured("ROLE_INSIGN_GROUP_IS2_IM_EXPORT")
	@RequestMapping(value="/export", method={RequestMethod.GET, RequestMethod.POST}, produces={"application/json;charset=UTF-8","text/html"})
	public void exportTemplates(HttpServletResponse resp) throws IOException {
		List<Session> sessions = this.sessionRepository.findByUserAndIsTemplate(securityInfo.getUserName(), true);
		Session[] sessions1 =  sessions.toArray(new Session[sessions.size()]);
		byte[] sessionsAsByte = inSignSessionFactory.exportTemplates(sessions1);
		
		resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
		// The file name carries the export's byte length, e.g. 2048 bytes gives
		// insign-gallery-export-2048.json.
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + "insign-gallery-export-"+sessionsAsByte.length+".json\"");
		
		IOUtils.write(sessionsAsByte, resp.getOutputStream());
	}
	
	@Override
	public void propertiesRealoded() {
    
	}


    /**
     * These accessors read or replace the collaborators directly, outside Spring's injection.
     */
    public void setSessiondao(ISessionDAO sessiondao) {
        this.sessiondao = sessiondao;
    }


    public ISessionDAO getSessiondao() {
        return sessiondao;
    }



    public AppConfiguration getAppConfiguration() {
		return appConfiguration;
	}

	public void setAppConfiguration(AppConfiguration appConfiguration) {
		this.appConfiguration = appConfiguration;
	}

	public AufruferDemoAdminService getAdminServices() {
		return adminServices;
	}

	public void setAdminServices(AufruferDemoAdminService adminServices) {
		this.adminServices = adminServices;
	}
}
