/*
 * Supplies message texts from the GUI properties of the session tied to the current web request.
 * It returns null when there is no request context, no session id attribute, no session or config,
 * or no matching key.
 */
package de.is2.messages;

import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Component
public class MessageSourceFromSessionProperties implements ContextMessageSource {

	@Autowired
	SessionAccessor accessor;

	@Override
	public String getMessage(Locale locale, String key) {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes == null) {
			return null;
		}
		// The session id comes from a request-scope attribute, not from a request parameter.
		String sessionid = (String) requestAttributes.getAttribute("insignsessionid", RequestAttributes.SCOPE_REQUEST);
		if (sessionid == null) {
			return null;
		}
		Session session = accessor.getSession(sessionid);
		if (session == null || session.getSessionConfigMutable() == null || session.getSessionConfigMutable().getGuiPropertiesMap() == null) {
			return null;
		}
		HashMap<String, Object> guiProps = session.getSessionConfigMutable().getGuiPropertiesMap();
		// Keys go from most to least specific: locale de_DE and key "x" try "de_DE.message.x",
		// then "de.message.x", then "message.x".
		Object val = guiProps.get(locale.toString() + ".message." + key);
		if (val != null) {
			return val.toString();
		}
		val = guiProps.get(locale.getLanguage() + ".message." + key);
		if (val != null) {
			return val.toString();
		}
		val = guiProps.get("message." + key);
		if (val != null) {
			return val.toString();
		}
		return null;
	}
}
