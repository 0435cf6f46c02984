package de.is2.sign.security;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Login Controller
 * 
 */
@Controller
public class LoginController {

	/*
	 * Date Format
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	@Value("${controller.username}")
	private String controller;

	@Value("${admin.username}")
	private String admin;

	@Value("${logreader.username}")
	private String logreader;

	@Value("${auswertung.username}")
	private String auswertung;

	@Value("${berater.timezone}")
	private String beraterTimezone;

	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	@Autowired
	protected SessionAccessor sessionAccessor;

	@Autowired
	protected IS2MessageSource messageSource;

	@Autowired(required = false)
	private InSignUserService userService;

	@Value("${cookie.hinweis.aktiv}")
	private String cookieAktiv;

	@Value("${cookie.link.datenschutz}")
	private String cookieLink;

	/**
	 * Answers AJAX login requests with status 401.
	 * 
	 * @param model
	 *            {@link ModelMap}
	 * @throws Exception
	 *             if there is a security violation that occurred during the
	 *             call.
	 */
	@RequestMapping(value = "/anmelden", produces = "application/json", headers = { "X-Requested-With=XMLHttpRequest" })
	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public void loginjson(ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	/**
	 * The "normal" login page without arguments.
	 * 
	 * @param model
	 *            {@link ModelMap}
	 * @return {@link String}
	 * @throws Exception
	 *             if there is a security violation that occurred during the
	 *             call.
	 */
	@RequestMapping(value = "/anmelden", method = RequestMethod.GET, produces = { "text/html", "text/plain" })
	public String login(ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		baseservice.addModelLanguage(null, model, request);
		SavedRequest originalRequest = (SavedRequest) request.getSession()
				.getAttribute("SPRING_SECURITY_SAVED_REQUEST");

		RequestService requestService = baseservice.getRequestService();
		String source = requestService.getSource(request, originalRequest);

		model.addAttribute("cookieaktiv", cookieAktiv);
		model.addAttribute("cookielink", cookieLink);

		// if no source information is available, just show the normal login
		// version, do not further process any stuff
		if (source != null && !source.isEmpty()) {

			// Start and finished-extern targets get their own login views before any cookie or
			// session lookup is done.
			if (source.contains("/start")) {
				return "start/login";
			} else if (source.contains("extern/bearbeitung/fertig")) {
				return "loginkunde";
			}

			boolean isDownloader = false;
			if (source.contains("/mail/documents/download")) {
				isDownloader = true;
			}

			// The cookie carries the source so that /hello can send a downloader or extern user
			// back to it after login.
			response.addCookie(new Cookie("SAVED_REQUEST", source));

			if (isDownloader) {
				model.addAttribute("downloader", true);
			}

			String sessionid = null;
			ExternTokenData externTokenData = null;
			HttpSession httpSession = request.getSession();
			Object attribute = httpSession.getAttribute("externtokendata");

			// Extern token data in the HTTP session takes precedence over any sessionid parameter
			// of the saved request.
			if (attribute != null && attribute instanceof ExternTokenData) {
				externTokenData = (ExternTokenData) httpSession.getAttribute("externtokendata");
				sessionid = externTokenData.getSessionid();
			} else {
				// Without a saved request, the sessionid is parsed from the source string itself;
				// an empty parameter array yields null.
				String[] sessionidlist = originalRequest != null ? originalRequest.getParameterValues("sessionid")
						: null;
				// retrieve session from URL
				sessionid = sessionidlist == null ? requestService.queryPart(source, sessionidlist, "sessionid")
						: sessionidlist.length > 0 ? sessionidlist[0] : null;

				// Only this branch stores the sessionid in the HTTP session; the token branch
				// leaves it unset.
				request.getSession().setAttribute("sessionid", sessionid);
			}

			if (sessionid != null) {
				Session session = sessionAccessor.getSession(sessionid);
				// second try - try to load session with given session id
				if (session == null) {
					session = sessionAccessor.loadSession(sessionid, null, null);
				}
				if (session == null) {
					throw new NoSessionException();
				}

				// Each call formats with its own copy of the format instance, with the time zone
				// set before formatting.
				SimpleDateFormat dateFormat = (SimpleDateFormat) this.dateFormat.clone();
				dateFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
				String dateString = dateFormat.format(session.getTouched());

				// SMS DATEN
				Boolean pw_SMS = session.getSessionConfigMutable().isSmsVersandEnabled();
				Boolean pw_muendlich = session.getSessionConfigMutable().getMuendlicheTANUebermittlung();

				// If both SMS and oral TAN delivery are enabled, none of the branches below
				// matches and the message key stays empty.
				String messageType = new String();

				// password per sms (and not per berater enabled)
				if (BooleanUtils.isTrue(pw_SMS) && !BooleanUtils.isTrue(pw_muendlich)) {
					if (isDownloader) {
						messageType = "login.downloader.message.sms";
					} else {
						messageType = "login.kunde.message.sms";
					}
				} else if (!BooleanUtils.isTrue(pw_SMS) && BooleanUtils.isTrue(pw_muendlich)) {
					if (isDownloader) {
						messageType = "login.downloader.message.ber";
					} else {
						messageType = "login.kunde.message.ber";
					}
				} else if ((!BooleanUtils.isTrue(pw_SMS)) && (!BooleanUtils.isTrue(pw_muendlich))) {
					if (isDownloader) {
						messageType = "login.downloader.message";
					} else {
						messageType = "login.kunde.message";
					}
				}

				model.addAttribute("datumExtern",
						messageSource.getMessage(messageType, new String[] { dateString }, request));

				// externTokenData may be null
				if (externTokenData != null && !externTokenData.getTokenused()) {

					boolean isExternUserAuthenticated = baseservice.getSecurityInfo()
							.isExternUserAutenticated4Session(externTokenData.getSessionid());

					if (isExternUserAuthenticated) {
						return "redirect:" + source;
					}
				}
				return "loginkunde";
			}
			// token link without extern token data in the HTTP session
			else if (source.contains("extern/bearbeitung?token") && attribute == null) {
				throw new SessionLockedException();
			}
		}
		// Reached for an empty source, or for a source without session id or token link;
		// userService is optional; without it no IP access restriction is checked.
		if (userService != null && userService.checkIPAccessRestrictions()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return "../../error";
		} else {
			return "start/login";
		}
	}

	/**
	 * Error handler in case, the user failed to enter a correct log in
	 * credentials multiple times. The user account might be deactivated.
	 * 
	 * @param model
	 *            {@link ModelMap}
	 * @return {@link String}
	 * @throws Exception
	 *             if there is a security violation that occurred during the
	 *             call.
	 */
	@RequestMapping(value = "/anmeldenfailed", method = RequestMethod.GET)
	public String loginfailed(ModelMap model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("Login finally failed: ");
		HttpSession session = request.getSession();
		Exception lastException = null;
		// Spring Security leaves the last authentication failure in the session; it is only logged
		// at debug level.
		if (session != null && session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION") != null) {
			lastException = ((Exception) session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION"));
			logBuilder.append(lastException.getMessage());
		}
		Log.jlog.debug(logBuilder.toString());

		baseservice.addModelLanguage(null, model, request);
		model.addAttribute("error", "true");

		// Delegates to login so the failed page has the same model, with error set to "true".
		return login(model, request, response);
	}

	/**
	 * User role based redirection.
	 * 
	 * @param model
	 *            {@link ModelMap}
	 * @return {@link String}
	 * @throws Exception
	 *             if there is a security violation occurred during the call.
	 */
	@RequestMapping(value = "/hello", method = RequestMethod.GET)
	public String redirectToTarget(ModelMap model, Principal principal, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// An absent principal becomes an empty name, which falls through to the role checks and
		// may end in AccessDeniedException.
		String name = (principal != null ? principal.getName() : "");
		if (admin.equals(name)) {
			return "redirect:/admin";
		} else if (logreader.equals(name)) {
			return "redirect:/admin/logs";
		} else if (controller.equals(name)) {
			return "redirect:/docs";
		} else if (auswertung.equals(name)) {
			return "redirect:/auswertung";
		} else if (name.toLowerCase().startsWith("downloader_")) {
			String source = null;
			Cookie[] cookies = request.getCookies() != null ? request.getCookies() : new Cookie[0];
			// If several SAVED_REQUEST cookies exist, the last one wins.
			for (Cookie cookie : cookies) {
				if ("SAVED_REQUEST".equals(cookie.getName())) {
					source = cookie.getValue();
				}
			}
			// A missing or non-local cookie value leads to the login page, so the redirect cannot
			// leave this server.
			if (!isLocalTarget(source, request)) {
				source = "/anmelden";
			}
			return "redirect:" + source;
		} else if (request.isUserInRole("ROLE_INSIGN_EXTERNUSER")) {
			String source = null;
			Cookie[] cookies = request.getCookies() != null ? request.getCookies() : new Cookie[0];
			for (Cookie cookie : cookies) {
				if ("SAVED_REQUEST".equals(cookie.getName())) {
					source = cookie.getValue();
				}
			}
			if (!isLocalTarget(source, request)) {
				source = "/anmelden";
			}
			return "redirect:" + source;
		} else if (request.isUserInRole("ROLE_INSIGN_USER")) {
			return "redirect:/start";
		}
		throw new org.springframework.security.access.AccessDeniedException(
				"User has no group memeberships. Contact system support.");
	}

	private boolean isLocalTarget(String target, HttpServletRequest request) {
		if (target == null) {
			return false;
		}
		try {
			URI uri = new URI(target);
			// Relative targets are local unless protocol-relative, e.g. "/docs" is accepted,
			// "//host/x" is rejected.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return !target.startsWith("//");
			}
			String scheme = uri.getScheme();
			// Absolute targets must be http or https and name exactly this request's server host;
			// unparsable targets are rejected.
			return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * All exceptions from this controller, including NoSessionException and
	 * SessionLockedException, go to the base service handler.
	 */
	@ExceptionHandler({ Exception.class })
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
			throws JsonGenerationException, JsonMappingException, IOException {
		baseservice.handleExceptions(request, response, exp);
	}

}
