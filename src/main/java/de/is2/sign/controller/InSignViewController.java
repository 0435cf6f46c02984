/*
 * Spring MVC controller that renders the signing web interface (viewer page, generated script
 * configuration, summary, settings, help and error pages) and serves a few small JSON and text
 * endpoints. Most handlers receive a Session bound from the "sessionid" request parameter and fill
 * the ModelMap with session data, the owning user, GUI properties, property-file flags and a
 * single-line PEM public key before returning a view name. Several handlers also change the
 * session: its process step, touch state, bundle mode and delivery flags. When load balancing is
 * active, the session is persisted through the base service's session accessor so that another
 * node can continue it. Any exception thrown by a handler goes to handleExceptions, which passes
 * it to the base service. Token creation is available only when the plugin API feature is
 * licensed.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.LicenseHandler;
import de.is2.Version;
import de.is2.messages.IS2MessageSource;
import de.is2.sign.engine.FormConverter;
import de.is2.sign.security.AccessDeniedException;
import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.DocumentTypeDetector;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignConfigurationHelper;
import de.is2.sign.service.InSignConfigurationService;
import de.is2.sign.service.InSignDualscreenService;
import de.is2.sign.service.InSignSingleSignOnService;
import de.is2.sign.service.Log;
import de.is2.sign.service.SessionAbgeschlossenException;
import de.is2.sign.service.annotation.AnnotationProcessor;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.ProcessStepEventIDs;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONSpringMessages;
import de.is2.sign.service.rest.json.JSONUserInfo;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.utils.KeystoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * The fields hold only collaborators injected by Spring and values read from property
 * placeholders, so every handler reads the same configuration and keeps its request data in the
 * ModelMap or the Session.
 */
@Controller
@SessionAttributes
public class InSignViewController {

	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;

	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;

	@Autowired
	@Qualifier("annotationProcessor")
	private AnnotationProcessor annotationProcessor;

	@Autowired
	@Qualifier("securityInfo")
	protected SecurityInfo securityInfo;

	@Autowired
	private InSignConfigurationService configurationService;

	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	@Autowired
	@Qualifier("sessionConfigImmutable")
	private ISessionConfigImmutable sessionConfigImmutable;

	@Autowired
	private PairingStore pairingStore;

	@Autowired
	@Qualifier("serverSideCallback")
	private ServerSideCallback serverSideCallback;

	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	@Autowired
	private InSignDualscreenService dualscreenService;

	private List<Resource> defaultLocations = new ArrayList<Resource>();

	@Autowired
	private ResourceLoader resourceLoader;

	@Autowired
	private LicenseHandler licenseHandler;

	/**
	 * The property values below are passed into the model unchanged. The cookie settings are plain
	 * Strings, not booleans, so a template sees exactly the text from the property file.
	 */
	@Value("${toast.hide.time.integer}")
	private int toastHideTime;

	@Value("${pdf.auto.save.formediting}")
	private int formeditingAutoSaveTime;

	@Value("${pdf.save.alert}")
	private boolean pdfSaveAlert;

	@Value("${pairing.new.device}")
	private boolean pairingNewDevice;

	@Value("${workflow.finish.after.last.sign}")
	private boolean finishAfterLastSign;

	@Value("${cookie.hinweis.aktiv}")
	private String cookieAktiv;
	@Value("${cookie.link.datenschutz}")
	private String cookieLink;

    @Value("${logging.tracekit}")
    private boolean tracekit;

    @Autowired
	private RSAEncryptionUtil encutil;

	@Autowired
	@Qualifier("keystoreUtils")
    private KeystoreUtils keyutils;

	@Autowired
	private InSignSingleSignOnService ssoService;

	/**
	 * Shows the summary page. When no idVorgangsverwaltung is given and the session config skips
	 * the summary, the handler redirects to the URL that sessionbeenden returns and does nothing
	 * else: no callback, no step change and no persisting. Otherwise it fires the server-side
	 * completion callback, marks the step, fills the model and reuses the "index" view.
	 */
	@RequestMapping(value = "/zusammenfassung", method = RequestMethod.GET)
	@Secured("CONTENT_OWNER")
	public String zusammenfassung(@RequestParam("sessionid") SessionLoadable sessionload,
								  @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
								  ModelMap model, HttpServletRequest request) throws Exception {

		Session session = sessionload.getSession();

		// Arriving with an authorizing session always shows the summary, even when skipSummary is
		// set.
		if ((authorizingSession == null)&&(session.getSessionConfigImmutable().isSkipSummary())) {

			return "redirect:" + configurationService.sessionbeenden(session, request).getUrl().toString();

		}

		String serverSideCallBackURL = getBaseservice().getServerSideCallbackUrl(session, request);
		// The callback fires on every visit to the summary, before the process step is set, so
		// reloading the page sends VORGANGABGESCHLOSSEN again.
		serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);

		session.setProcessStep(ProcessStepEventIDs.zusammenfassung.toString());
		session.touch(true);

        model.addAttribute("tracekit", tracekit);
		model.addAttribute("session", session);

		model.addAttribute("processStep", session.getProcessStep());

		// Only counts reach the model: the number of documents handed out and the number of
		// finished documents.
		model.addAttribute("origdocs", getBaseservice().getSessionAccessor().getDocumentsAusgehaendigt(session).size());

		model.addAttribute("signeddocs", getBaseservice().getSessionAccessor().getDocumentsAbgeschlossen(session).size());

		model.addAttribute("user", userAccessor.getUser(session.getUser()));

		model.addAttribute("fromVV", authorizingSession != null);

		// Stripping every CR and LF turns the multi-line PEM into one line. For example, a key
		// spanning five PEM lines becomes a single string that a template can embed. The same
		// expression appears in the other page handlers.
		model.addAttribute("checkkey", keyutils.writeKeyToPem(encutil.getEncryptionCertificateBiometricData().getPublic()).replaceAll("[\\r\\n]", ""));

		// The success flag is recomputed from the documents on each visit rather than set once.
		session.setSucessfullyCompleted(session.allDocumentsFinished());

		// Persisting comes last so that the saved state includes the step, touch and success flag
		// set above.
		if (balancingCookieHelper.isBalancingActive()) {
			Log.jlog.debug("Persist session for cluster " + session.getId());
			getBaseservice().getSessionAccessor().saveSession(session.getId());
		}

		return "index";

	}

	/**
	 * Produces the JavaScript configuration read by the client. The session is optional
	 * (CONTENT_ALLOWNULLSESSION). Without one, only the global mtan flag and the attributes common
	 * to both cases are set, and "sessionid" stays null.
	 */
	@RequestMapping(value = "/configjs", method = RequestMethod.GET, produces = { "text/javascript", "application/javascript",
			"application/x-javascript" })
	@Secured({ "CONTENT_OWNER", "CONTENT_ALLOWNULLSESSION" })
	public String configjs(@RequestParam(value = "sessionid", required = false) Session session,
						   @RequestParam(value = "modus", required = false) String modus,
						   @RequestParam(value = "isVv", required = false) String isVorgangsverwaltung,
						   @RequestParam(value = "offline", required = false) boolean isOffline,
						   ModelMap model, HttpServletRequest request)
			throws Exception {

		model.addAttribute("securityInfo", securityInfo);
		String sessionid = null;
		if (session != null) {
			model.addAttribute("clientid", session.getSessionConfigMutable().getDualscreenClientId());
			model.addAttribute("dualscreenClientMayEdit", session.getSessionConfigMutable().isDualscreenClientMayEdit());

			// wenn session einen flag enthält die dokumente müssen ausgehändigt werden, dann wird geschaut ob die session dokumente und aushändigung konsistent sind
			boolean hasMustbereadDocs = false;
			// Delivery is treated as mandatory only if at least one document must be read. The
			// loop stops at the first such document.
			if(session.getSessionConfigMutable().isAushaendigenPflicht()) {
				for (Document doc : session.getDocumentList()) {
					if(doc.isMustberead()) {
						hasMustbereadDocs = true;
						break;
					}
				}
			}

			// The session config is corrected in place, so the change persists for later requests
			// on this session, not just this script. The confirmation duty is cleared too, because
			// it depends on delivery being mandatory.
			if (!hasMustbereadDocs && session.getSessionConfigMutable().isAushaendigenPflicht()) {
				// wenn kein doc in den dokumenten mustbereadDocs ist dan ist etwas in der session konfiguration mit der aushändigung oder ausgehändigt ist eine falsche aussage
				Log.jlog.warn("Da kein Dokument MustBeRead ist, darf aushaendigenPflicht nicht true sein. AushaendigenPflicht wird auf false gesetzt!");
				session.getSessionConfigMutable().setAushaendigenPflicht(false);

				// The duty is a nullable Boolean. Checking for null first avoids an unboxing
				// exception, and null is treated like false.
				if (session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() != null && session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht()) {
					Log.jlog.warn( "Da AushaendigenPflicht false ist, darf AushaendigenBestaetigungspflicht nicht true sein. AushaendigenBestaetigungspflicht wird auf false gesetzt!");
					session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(new Boolean(false));
				}
			}
			if(session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() != null && session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht()) {

			}

			model.addAttribute("session", session);
			model.addAttribute("callbackurl", session.getCallbackURL());
			model.addAttribute("callbackURLFertigstellen", session.getCallbackURLFertigstellen());
			sessionid = session.getId();
			model.addAttribute("user", userAccessor.getUser(session.getUser()));

			// The uPad is forbidden only when the setting is explicitly false. With null or true,
			// it is used when the user has a paired uPad.
			boolean upadForbidden = (session.getSessionConfigMutable().getUpadSupport() != null && session.getSessionConfigMutable().getUpadSupport() == false);
			model.addAttribute("useUpad", !upadForbidden && pairingStore.hasUPad(session.getUser()));

			String roletype = baseservice.getSessionAccessor().getRoleTypeForExternUser(session);
			model.addAttribute("roletype", roletype);

			model.addAttribute("mtan", InSignConfigurationHelper.isMtanEnabled(session));
			// A missing mTAN recipient becomes an empty string, so the script never receives null.
			model.addAttribute("mtanRecipient", session.getSessionConfigMutable().getMtanRecipient() != null ? session.getSessionConfigMutable().getMtanRecipient() : "");
			model.addAttribute("isOffline", isOffline);

			// Session-specific completion texts, where set, replace the messages under the three
			// "extern.hinweis.fertig" keys before the map is serialized.
			JSONSpringMessages messages = baseservice.messages(request);
			Map<String, String> guiProps = baseservice.getFullListGuiProperties(session);

			ObjectMapper mapper = new ObjectMapper();

			String extHinweis = session.getSessionConfigMutable().getExternHinweisFertig();
			if(extHinweis != null) {
				messages.getMessages().put("extern.hinweis.fertig", extHinweis);
				Log.jlog.debug("New Message extern.hinweis.fertig: " + messages.getMessages().get("extern.hinweis.fertig") );
			}

			String extHinweisKeineMail = session.getSessionConfigMutable().getExternHinweisFertigKeineMail();
			if(extHinweisKeineMail != null) {
				messages.getMessages().put("extern.hinweis.fertig.keineMail", extHinweisKeineMail);
				Log.jlog.debug("New Message extern.hinweis.fertig.keineMail: " + messages.getMessages().get("extern.hinweis.fertig.keineMail") );
			}

			String extHinweisBerater = session.getSessionConfigMutable().getExternHinweisFertigKeinBerater();
			if(extHinweisBerater != null) {
				messages.getMessages().put("extern.hinweis.fertig.keinBerater", extHinweisBerater);
				Log.jlog.debug("New Message extern.hinweis.fertig.keinBerater: " + messages.getMessages().get("extern.hinweis.fertig.keinBerater") );
			}

			// Messages and GUI properties are rendered as JSON strings, not as objects, so the
			// template can insert them directly into the script.
			model.addAttribute("messages", mapper.writeValueAsString(messages.getMessages()));
			model.addAttribute("guiProps", mapper.writeValueAsString(guiProps));
			model.addAttribute("finishAfterLastSign", finishAfterLastSign);
			model.addAttribute("allowedMimeTypes", DocumentTypeDetector.getAllowedMimeTypes());
			model.addAttribute("allowedImageMimeTypes", DocumentTypeDetector.getAllowedImageMimeTypes());

            User user = userAccessor.getUser(session.getUser());
			LocaleResolver localeResolver = RequestContextUtils.getLocaleResolver(request);
			// A non-blank stored user language wins. Otherwise the language comes from the request
			// locale: a user with no language and a German browser locale gets "de".
			String userLocale  = StringUtils.isNotBlank(user.getLanguage()) ? user.getLanguage() : localeResolver.resolveLocale(request).getLanguage();

			model.addAttribute("userLocale", userLocale);
		} else {
			// Set minimal configuration for mtan
			model.addAttribute("mtan", sessionConfigImmutable.getMtanEnabled());
		}

		// Passing null as the language lets the base service choose the model language itself.
		baseservice.addModelLanguage(null, model, request);

		if (StringUtils.isNotBlank(sessionConfigImmutable.getUpadCommunicationURL())) {
			model.addAttribute("upadCommunicationURL", sessionConfigImmutable.getUpadCommunicationURL());
		}

		// Only the exact, case-sensitive text "true" enables process-management mode. "TRUE" or
		// "1" take the else branch.
		if ((isVorgangsverwaltung != null) && ("true".equals(isVorgangsverwaltung))) {
			model.addAttribute("isVorgangsverwaltung", true);
		} else {
			model.addAttribute("isVorgangsverwaltung", false);
			if (session != null)
				model.addAttribute("expirationURL", session.getExpirationURL());
			// Because && binds tighter than ||, this is true when modus equals "extern", when the
			// session is extern, or when the current principal is an extern user. For example,
			// modus "intern" with an extern principal still counts as extern.
			if ((modus != null) && ("extern".equals(modus)) || (session != null) && (session.isExtern()) || securityInfo.isExternUser()) {
				if (session != null)
					model.addAttribute("externLoginRequired", session.getSessionConfigMutable().isExternLoginRequired());
				model.addAttribute("isExtern", true);
				// Dual-screen mode is detected only when exactly one extern user exists and that
				// user's recipient starts with the configured dualscreen prefix message.
				if (session != null && session.getExternUserList().size() == 1) {
					ExternUser user = session.getExternUserList().iterator().next();
					if (user.getRecipient().startsWith(messageSource.getMessage("dualscreen.recipient.prefix"))) {
						model.addAttribute("isDualScreen", true);
					}
				}
				// For an authenticated extern user found in the session, the script receives that
				// user's token in place of the session id. A non-blank personal callback URL
				// replaces both callback URLs set earlier.
				if (securityInfo.isExternUser() && session != null) {
					String currUserid = securityInfo.getExternUSER().getExternTokenData().getUserid();
					ExternUser externUser = session.findExternUser(currUserid);
					if (externUser != null) {
						sessionid = externUser.getToken();
						if (StringUtils.isNotBlank(externUser.getCallbackURL())){
							model.addAttribute("callbackurl", externUser.getCallbackURL());
							model.addAttribute("callbackURLFertigstellen", externUser.getCallbackURL());
						}
						// The expiration URL set before this branch is overridden here. The extern
						// callback URL is used only when the configured expiration URL is
						// "callbackurl" (case-insensitive) and the callback is non-blank; in every
						// other case "clienterror" is used.
						if (session.getSessionConfigImmutable().getExpirationURL().equalsIgnoreCase("callbackurl") && StringUtils.isNotBlank(externUser.getCallbackURL()) ) {
							model.addAttribute("expirationURL", externUser.getCallbackURL());
						} else {
							model.addAttribute("expirationURL", "clienterror");
						}

						model.addAttribute("dsgvoAktiv", externUser.isDsgvoAbfrage());

					}
				}
			} else {
				if (session != null)
					model.addAttribute("dsgvoAktiv", session.getSessionConfigMutable().isDsgvoAbfrageBerater());
				model.addAttribute("isExtern", false);
			}

		}

		model.addAttribute("installerVersion", baseservice.getInstallerVersion());
		model.addAttribute("sessionid", sessionid);
		// The imprint link is shown only when the localized "impressum.text" message is non-empty.
		model.addAttribute("showImpressum", !messageSource.getMessage("impressum.text", request).equals(""));
		model.addAttribute("toastHideTime", toastHideTime);
		model.addAttribute("formeditingAutoSaveTime", formeditingAutoSaveTime);
		model.addAttribute("pdfSaveAlert", pdfSaveAlert);
		model.addAttribute("appversion", Version.getAppVersion());
        model.addAttribute("checkkey", keyutils.writeKeyToPem(encutil.getEncryptionCertificateBiometricData().getPublic()).replaceAll("[\\r\\n]", ""));
		model.addAttribute("cookieaktiv", cookieAktiv);
		model.addAttribute("cookielink", cookieLink);
		if (session != null)
			model.addAttribute("documentEmailDownload", session.getSessionConfigMutable().isDocumentEmailDownload());

		return "configjs";

	}

	/**
	 * Renders the embedded signature pad by running the full index preparation with offline as
	 * null, then choosing a different view. The docid parameter is not read here. It still reaches
	 * index through the request parameter map, where any "docid" parameter switches the session
	 * into bundle mode.
	 */
	@RequestMapping(value = "/embeddedsigpad", method = RequestMethod.GET)
	@Secured("CONTENT_OWNER")
	public String embeddedSigPad(@RequestParam(value = "sessionid", required = true) Session session,
								 @RequestParam(value = "docid", required = false) String docid,
								 @RequestParam(value = "modus", required = false) String modus,
								 @RequestParam(value = "lang", required = false) String lang, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		index(session, modus, null, lang, model, request, response);
		return "embedsigfield";

	}

	/**
	 * Main viewer page, mapped to both /index and /pdfviewer. It sets the language and locale,
	 * refuses completed sessions, marks the session in progress, fills the model, decides bundle
	 * mode from the "docid" parameters and finally pushes the session to the dual-screen service.
	 */
	@RequestMapping(value = { "/index", "/pdfviewer" }, method = RequestMethod.GET)
	@Secured("CONTENT_OWNER")
	public String index(@RequestParam(value = "sessionid", required = true) Session session,
						@RequestParam(value = "modus", required = false) String modus,
						@RequestParam(value = "offline", required = false, defaultValue = "false") Boolean offline,
						@RequestParam(value = "lang", required = false) String lang, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		model.addAttribute("modus", modus);
		model.addAttribute("cookieaktiv", cookieAktiv);
		model.addAttribute("cookielink", cookieLink);
		model.addAttribute("tracekit", tracekit);
		model.addAttribute("licenseHandler", licenseHandler);
		if (session != null) {
			if(baseservice.getSecurityInfo().isExternUser()){
				AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
				String uname = externUSER != null ? externUSER.getUsername() : "unknown";
				Log.jlog.debug("[ext " + uname + "] load index " + session.getId());
			} else {
				Log.jlog.debug("[" + session.getUser() + "] load index " + session.getId());
			}
			User user = userAccessor.getUser(session.getUser());
			String langToSet = user.getLanguage();
			// An explicit lang parameter is saved to the stored user only for internal users.
			// Extern requests never change the user's saved language.
			if (lang != null && !lang.equals(langToSet) && !session.isExtern() && !securityInfo.isExternUser()) {
				user.setLanguage(lang);
				langToSet = lang;
				userAccessor.saveUser(user);
			}
            LocaleResolver localeResolver = RequestContextUtils.getLocaleResolver(request);

			// Internal users with a language get that locale. Otherwise the resolver's own
			// resolved locale is set again, which keeps the current locale.
			if(langToSet != null && !session.isExtern() && !securityInfo.isExternUser())
                localeResolver.setLocale(request, response, Locale.forLanguageTag(langToSet));
			else
				localeResolver.setLocale(request, response, localeResolver.resolveLocale(request));


			model.addAttribute("sessionid", session.getId());
			model.addAttribute("session", session);
			// The check runs after "sessionid" and "session" are added to the model but before
			// touch, so a completed session is never touched or marked in progress. The exception
			// reaches handleExceptions.
			if (session.isAbgeschlossen()) {
	            throw new SessionAbgeschlossenException();
			}
			session.touch(false);

			session.setForceExpire(false);
			session.setProcessStep(ProcessStepEventIDs.inprogress.toString());

			int numberOfDocs = session.getDocumentList().size();

			// The document count is added to the model only when it is zero. For other counts, the
			// attribute is absent.
			if (numberOfDocs == 0) {
				model.addAttribute("numberOfDocs", 0);
			}

			// A missing mode defaults to "extern" for extern sessions or principals. An explicit
			// modus given by the caller is kept.
			if ((modus == null) && (session.isExtern() || securityInfo.isExternUser())) {
				model.addAttribute("modus", "extern");
			}
			// Sync editing is true only when the extern principal, its token data and the token's
			// syncEdit flag are all present and true. Internal users always get false.
			model.addAttribute("syncedit",
					securityInfo.getExternUSER() != null
							&& securityInfo.getExternUSER().getExternTokenData() != null
							&& securityInfo.getExternUSER().getExternTokenData().isSyncEdit() ? true:false);

			model.addAttribute("guiProperties", baseservice.getFullListGuiProperties(session));
			model.addAttribute("aushaendigenMustberead",baseservice.getFullListGuiProperties(session).get("aushaendigenMustbereadAvailable"));
			model.addAttribute("offline", offline);
			model.addAttribute("showImpressum", !messageSource.getMessage("impressum.text", request).equals(""));
			model.addAttribute("user", userAccessor.getUser(session.getUser()));
			model.addAttribute("pairingNewDevice", pairingNewDevice);
            model.addAttribute("checkkey", keyutils.writeKeyToPem(encutil.getEncryptionCertificateBiometricData().getPublic()).replaceAll("[\\r\\n]", ""));
			model.addAttribute("embeddedMode", session.getSessionConfigImmutable().isEmbeddedMode());
			model.addAttribute("analyticsid", session.getSessionConfigMutable().getGoogleAnalyticsID());

			baseservice.addModelLanguage(lang, model, request);

			// collect the values of all request parameters starting with "docid" for bundle mode
			final Map parameterMap = request.getParameterMap();
			ArrayList<String> keys = new ArrayList<>();

			for (final Object key : parameterMap.keySet()) {
				final String keyStr = (String) key;
				final String value = Arrays.toString((String[]) parameterMap.get(keyStr)).replaceAll("\\[", "").replaceAll("\\]", "");
				if (keyStr.startsWith("docid")) {
					Log.jlog.debug("Key " + keyStr + "   :   " + value);
					keys.add(value);
				}
			}

			// Bundle mode is recomputed on every load, so opening the page without docid
			// parameters clears it.
			if (keys.isEmpty()) {
				session.setBundelMode(false);
			} else {
				session.setBundelMode(true);
				getBaseservice().bundelDoc(keys, session);
			}

			// Pushing last lets the dual-screen side see the final process step and bundle state.
			dualscreenService.push(session);
		}

		return "index";

	}

	/**
	 * Process-management (Vorgangsverwaltung) view, rendered through "index". A session whose
	 * config disables process management is rejected with AccessDeniedException. A session still
	 * in the "authorization" step is moved to the process-management step. Without a session, only
	 * the global attributes are set.
	 */
	@RequestMapping(value = "/load", method = RequestMethod.GET)
	@Secured({ "CONTENT_OWNER", "CONTENT_DENIE_CUSTOMER" })
	public String load(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
			throws Exception {

		if (session != null) {
			if(session.getSessionConfigMutable().isVorgangsverwaltungEnabled() == false) {
				throw new AccessDeniedException();
			}
			if ("authorization".equals(session.getProcessStep())) {
				session.setProcessStep(ProcessStepEventIDs.vorgangsverwaltung.toString());
			}
			model.addAttribute("session", session);

			Map<String, String> fullListGuiProperties = baseservice.getFullListGuiProperties(session);

			model.addAttribute("guiProperties", fullListGuiProperties);
			model.addAttribute("user", userAccessor.getUser(session.getUser()));

			// parseBoolean returns false for a missing property, so the progress display is off
			// unless "guiProgressEnabled" is exactly "true" (ignoring case).
			boolean showGuiProgress = Boolean.parseBoolean(fullListGuiProperties.get("guiProgressEnabled"));
			model.addAttribute("showGuiProgress" , showGuiProgress);
		}
        model.addAttribute("tracekit", tracekit);
        model.addAttribute("cookieaktiv", cookieAktiv);
        model.addAttribute("cookielink", cookieLink);
		model.addAttribute("isVorgangsverwaltung", true);
		model.addAttribute("pairingNewDevice", pairingNewDevice);
		model.addAttribute("showImpressum", !messageSource.getMessage("impressum.text", request).equals(""));
        model.addAttribute("checkkey", keyutils.writeKeyToPem(encutil.getEncryptionCertificateBiometricData().getPublic()).replaceAll("[\\r\\n]", ""));

		return "index";

	}


	@RequestMapping(value = "/loadforoffline", method = RequestMethod.GET)
	public String loadForOffline(ModelMap model, HttpServletRequest request)
			throws Exception {

		ObjectMapper mapper = new ObjectMapper();
		String messagesJson = mapper.writeValueAsString(baseservice.messages(request).getMessages());
		model.addAttribute("messages", messagesJson);
		model.addAttribute("isVorgangsverwaltung", true);
		model.addAttribute("pairingNewDevice", pairingNewDevice);
		model.addAttribute("offline", true);
		model.addAttribute("checkkey", keyutils.writeKeyToPem(encutil.getEncryptionCertificateBiometricData().getPublic()).replaceAll("[\\r\\n]", ""));
        model.addAttribute("tracekit", tracekit);

		return "index";

	}

	/**
	 * Settings page. The session is required and touched without its process step changing. When
	 * no callbackurl is given, the Referer header is used, which is null if the browser sent none.
	 */
	@RequestMapping(value = "/einstellungen", method = RequestMethod.GET)
	@Secured("CONTENT_OWNER")
	public String einstellungen(@RequestParam("sessionid") Session session,
								@RequestParam(value = "callbackurl", required = false) String callbackurl, ModelMap model,
								HttpServletRequest request) throws Exception {

		session.touch(false);

		model.addAttribute("callbackurl", (callbackurl != null) ? callbackurl : request.getHeader("referer"));

		model.addAttribute("session", session);

		model.addAttribute("guiProperties", baseservice.getFullListGuiProperties(session));

		model.addAttribute("securityInfo", securityInfo);

		model.addAttribute("user", userAccessor.getUser(session.getUser()));

		baseservice.addModelLanguage(null, model, request);
		
		return "einstellungen";

	}

	/**
	 * Help page. It always renders in non-extern mode, and the fill-out help is hidden according
	 * to the global session config.
	 */
	@RequestMapping(value = "/hilfe", method = RequestMethod.GET)
	public String hilfe(ModelMap model, HttpServletRequest request) throws Exception {

		model.addAttribute("extern", false);
		model.addAttribute("hideFillOut", sessionConfigImmutable.isHideHelpFillOut());

		return "hilfe";
	}
	
	@RequestMapping(value = { "/clienterror", "/extern/clienterror" }, method = RequestMethod.GET)
	public String clienterror(HttpServletRequest request) {
		
		return "clienterror";
		
	}

	/**
	 * Returns the form fields of one document as the JSON produced by FormConverter. The owner
	 * password, when non-empty, is passed as UTF-8 bytes, and otherwise as null. If the session or
	 * document cannot be found, a plain text sentence is returned as the body, even though the
	 * response type is application/json.
	 */
	@RequestMapping(value = "/pdffields", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public String pdffieldsasjson(@RequestParam("sessionid") SessionLoadable sessionload,
								  @RequestParam("docid") String docid, ModelMap model,
								  HttpServletRequest request) throws Exception {

		Session session = sessionload.getSession();
		Document document = null;
		if (session != null) {
			document = session.getDocument(docid);
		}
		if (document != null) {
			return new FormConverter().convert(document.getDocumentStorage().createInputStream(),
					                           StringUtils.isNotEmpty(document.getOwnerPasswordForReading()) ? document.getOwnerPasswordForReading().getBytes("UTF-8") : null);

		}
		return "Cannot read Fileinputstream. Session or Document may be null.";

	}

	/**
	 * Always reports error 0 with "OK". The session is actually persisted only when load balancing
	 * is active.
	 */
	@ResponseBody
	@RequestMapping(value = "/savesession", method = { RequestMethod.GET, RequestMethod.POST })
	@Secured("CONTENT_OWNER")
	public JSONBasicResult saveSession(@RequestParam("sessionid") Session session, @RequestBody JSONClientInfo clientInfo,
									   HttpServletRequest request) {
		JSONBasicResult ret = new JSONBasicResult();

		if (balancingCookieHelper.isBalancingActive()) {
			Log.jlog.debug("Persist session for cluster " + session.getId());
			getBaseservice().getSessionAccessor().saveSession(session.getId());
		}

		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	/**
	 * Accepts GET and POST and returns an empty response body.
	 */
	@ResponseBody
	@RequestMapping(value = "/dummyformsubmit", method = { RequestMethod.GET, RequestMethod.POST })
	public void dummyformsubmit() {
	}

	/**
	 * URI-encoding self-check: the value parameter must equal the fixed non-ASCII literal exactly.
	 * Any mismatch throws, so the caller gets the response from handleExceptions instead of "OK".
	 */
	@DocumentedType(value="Systemprüfung für URI Encoding")
	@RequestMapping(value = "/checkencoding", method = { RequestMethod.POST, RequestMethod.GET },produces="text/html")
	@ResponseBody
	public String systemcheckURIEncodingCheck(@RequestParam(value="val") String param) throws Exception {
		final String val="öäü";
		if (param.equals(val))
		{
			return "OK";
		}
		
		throw new Exception("Encoding check failed");
	}

	
	/**
	 * Every exception thrown by this controller's handlers, including
	 * SessionAbgeschlossenException and AccessDeniedException, is passed on to the base service,
	 * which writes the response.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
			throws JsonGenerationException, JsonMappingException, IOException {
		getBaseservice().handleExceptions(request, response, exp);
	}
	
	/**
	 * Returns the authority names of the current authentication as a set, so duplicates collapse.
	 * Without an authentication, the set is empty, not null.
	 */
	public Collection<String> getGroupsOfCurrentUser() {
		
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Collection<? extends GrantedAuthority> collection =  authentication != null ? (authentication.getAuthorities()) : null;
		
		HashSet<String> groups = new HashSet<>();
		
		if (collection != null) {
			for (GrantedAuthority auth:collection) {
				groups.add(auth.getAuthority());
			}
		}
		return groups;
	}

	@RequestMapping("/maketoken")
	@Secured({ "CONTENT_OWNER", "CONTENT_ALLOWNULLSESSION" })
	@ResponseBody
	public String createTokenRequest(@RequestParam(value = "sessionid", required = false) Session session, HttpServletResponse response) throws Exception {
		return createToken(session, response);
	}

	/**
	 * Issues a single-sign-on token with the "api-" prefix. A logged-in user other than "guest"
	 * gets a token carrying id, email, name, phone and roles. Otherwise, a session with a
	 * non-blank user gets a token with only that id. In all other cases the response is 403, and
	 * an unlicensed plugin API gives 404. After sendError the method returns null, so no body is
	 * written.
	 */
	public String createToken(@RequestParam(value = "sessionid", required = false) Session session,
							  HttpServletResponse response) throws Exception {
		if (false == licenseHandler.isFeatureLicensed("module_pluginapi")) {
			response.sendError(404);
			return null;
		}

		JSONUserInfo userinput = new JSONUserInfo();
		if (StringUtils.isNotBlank(securityInfo.getUserName()) && !securityInfo.getUserName().equals("guest")) {
			userinput.setId(securityInfo.getUserName());
			userinput.setEmail(securityInfo.getUserEMail());
			userinput.setFullName(securityInfo.getUserCN());
			userinput.setPhone(securityInfo.getUserMobile());
			// Roles are joined with commas in HashSet iteration order, which is unspecified. A
			// user with roles A and B may get "A,B" or "B,A".
			userinput.setRoles(StringUtils.join(getGroupsOfCurrentUser(), ","));
			return ssoService.createToken(userinput, "api-");
		} else {
			if ((session != null) && (StringUtils.isNotBlank(session.getUser()))) {
				userinput.setId(session.getUser());
				return ssoService.createToken(userinput, "api-");
			} else {
				response.sendError(403);
				return null;
			}
		}
	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public IS2MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(IS2MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public AnnotationProcessor getAnnotationProcessor() {
		return annotationProcessor;
	}

	public void setAnnotationProcessor(AnnotationProcessor annotationProcessor) {
		this.annotationProcessor = annotationProcessor;
	}

	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

	public InSignConfigurationService getConfigurationService() {
		return configurationService;
	}

	public void setConfigurationService(InSignConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	/**
	 * Some handlers call this getter while others read the field directly, so a subclass
	 * overriding it affects only the former.
	 */
	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public void setPairingStore(PairingStore pairingStore) {
		this.pairingStore = pairingStore;
	}

	public PairingStore getPairingStore() {
		return pairingStore;
	}

	public void setServerSideCallback(ServerSideCallback serverSideCallback) {
		this.serverSideCallback = serverSideCallback;
	}

	public ServerSideCallback getServerSideCallback() {
		return serverSideCallback;
	}

	public List<Resource> getDefaultLocations() {
		return defaultLocations;
	}

	public void setDefaultLocations(List<Resource> defaultLocations) {
		this.defaultLocations = defaultLocations;
	}

	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
}
