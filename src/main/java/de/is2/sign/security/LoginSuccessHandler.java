package de.is2.sign.security;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.UserAccessor;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.LocaleResolver;

/**
 * On successful login clears the failure count for this user and IP and applies the user's stored
 * language.
 */
public class LoginSuccessHandler implements ApplicationListener<AuthenticationSuccessEvent> {

	public LoginSuccessHandler() {
		Log.jlog.debug("LoginSuccessHandler initialized");
	}

	@Autowired
	private LoginFailureHandler failureHandler;

	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;

	@Autowired
	private InSignUserService userService;

	@Autowired
	LocaleResolver localeResolver;

	/**
	 * Wird bei erfolgreicher Anmeldung aufgerufen
	 * 
	 */
	@Override
	public void onApplicationEvent(AuthenticationSuccessEvent event) {
		String username = userService.getUserName(event.getAuthentication().getName());

		String ip = userService.getIpAddr();

		// Hier aktualisieren wir die Hashmap userIPLoginCounter des
		// FailureHandlers
		Map<String, Map<String, Integer>> userIPLoginCounter = getFailureHandler().getUserIPLoginCounter();
		// Wenn der User auf dieser IP bereits Login-Versuche benötigt hat, dann wird userIPLoginCounter gelöscht,
		// weil die Anmeldung erfolgreich war
		synchronized (getFailureHandler()) {
			if (userIPLoginCounter.containsKey(username) && userIPLoginCounter.get(username).containsKey(ip)) {
				userIPLoginCounter.get(username).remove(ip);
				// Wenn es keine Anmeldeversuche auf anderen IPs gab, wo User die Anmeldedaten falsch eingegeben hat,
				// entfernen wir den ganzen User aus dem Counter
				if (userIPLoginCounter.get(username).size() == 0) {
					userIPLoginCounter.remove(username);
				}
			}
		}
		// Locale errors are only logged so that they never turn a successful login into a failure.
		try {
			Log.jlog.debug("assingning inSign locale to user " + username);
			setInsignLocale(event, username);
		} catch (Exception e) {
			Log.jlog.debug("Error occured during inSign locale assingment to user " + username);
		}
	}

	/**
	 *
	 * Assings inSign locale to user, or, defaults to default inSign locale
	 * 
	 * @param event
	 * @param username
	 */
	private void setInsignLocale(AuthenticationSuccessEvent event, String username) {
		User user = userAccessor.getUser(username);
		String langToSet = user.getLanguage();
		HttpServletRequest request = getCurrentHttpRequest();
		HttpServletResponse response = getCurrentHttpResponse();
		// Only a stored language for a principal type allowed by shouldChange is applied;
		// otherwise the resolved locale is set again.
		if (langToSet != null && shouldChange(event)) {
			localeResolver.setLocale(request, response, Locale.forLanguageTag(langToSet));
		} else {
			localeResolver.setLocale(request, response, localeResolver.resolveLocale(request));
		}
	}

	/**
	 * Filters out certain types of user types from inSign locale assingment,
	 * such as berater, external user optionally more
	 * 
	 * @param event
	 * @return whether the user's inSign locale should be assigned
	 */
	private boolean shouldChange(AuthenticationSuccessEvent event) {
		// The event source is cast to a username-password token; other token types raise
		// ClassCastException, caught by the caller.
		UsernamePasswordAuthenticationToken source = (UsernamePasswordAuthenticationToken) event.getSource();
		String simpleName = source.getPrincipal().getClass().getSimpleName();
		// Matching is by simple class name, so any class named "User" from any package is
		// excluded.
		switch (simpleName) {
		case "User":
		case "AutenticatedExternUser":
			return false;
		case "InetOrgPerson":
		default:
			// true for default users
			// any type without handling above
			return true;
		}
	}

	/**
	 *
	 * @return current http request
	 */
	private HttpServletRequest getCurrentHttpRequest() {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		// Returns null outside a servlet request; the locale resolver then receives null.
		if (requestAttributes instanceof ServletRequestAttributes) {
			HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
			return request;
		}
		Log.jlog.debug("Not called in the context of an HTTP request");
		return null;
	}

	/**
	 *
	 * @return current http response
	 */
	private HttpServletResponse getCurrentHttpResponse() {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes instanceof ServletRequestAttributes) {
			HttpServletResponse response = ((ServletRequestAttributes) requestAttributes).getResponse();
			return response;
		}
		Log.jlog.debug("Not called in the context of an HTTP request");
		return null;
	}

	public LoginFailureHandler getFailureHandler() {
		return failureHandler;
	}

	public void setFailureHandler(LoginFailureHandler failureHandler) {
		this.failureHandler = failureHandler;
	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public InSignUserService getUserService() {
		return userService;
	}

	public void setUserService(InSignUserService userService) {
		this.userService = userService;
	}
}
