package de.is2.sign.mvc;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts sessionid string to Session object.
 * The sessionid is transmitted as a string.
 * On internal level, we use the Session object.
 */
@Component
@Scope("singleton")
public class SessionParamConverter implements Converter<String, Session> {

	@Autowired
	@Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor	= null;

	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;

	public SessionParamConverter() {
	}

	@Override
	public Session convert(String sessionid) {
		// Blank or whitespace-only ids yield null without touching the request session or the
		// accessor.
		if (StringUtils.isBlank(sessionid)) {
			return null;
		}

		// a session bound to an extern token takes precedence over the requested sessionid
		ExternTokenData tokendata = (ExternTokenData) requestService.getSessionfromCurrentRequest().getAttribute("externtokendata");
		// When the request carries extern token data for a different session, that session is
		// returned instead of the requested one, and no error is logged if it is missing.
		if (tokendata != null && false == tokendata.getSessionid().equals(sessionid)) {
			return sessionAccessor.getSession(tokendata.getSessionid());
		} else {
			Session session = sessionAccessor.getSession(sessionid);
			if (session == null) {
				// A missing session is only logged; callers receive null and must handle it.
				Log.jlog.error("session not found: " + sessionid);
			}
			return session;
		}
	}
}
