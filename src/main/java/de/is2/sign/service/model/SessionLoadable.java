package de.is2.sign.service.model;

import de.is2.sign.mvc.SessionParamConverter;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * A session given by its id as request parameter (e.g. "sessionid"), loaded only when asked for.
 * Spring builds it from the parameter through the String constructor.
 */
public class SessionLoadable {

	private final String sessionid;

	/**
	 * Not serialized; after deserialization the session is loaded again on first use.
	 */
	private transient Session session;

	public SessionLoadable(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Loads the session as a request parameter of type Session would be (see
	 * {@link SessionParamConverter}); null when it does not exist.
	 */
	public Session getSession() {
		// Only a non-null session is kept; a missing one is looked up again on each call.
		if (session == null) {
			// Works only on a thread serving a request, since currentRequestAttributes throws
			// otherwise.
			session = RequestContextUtils
					.findWebApplicationContext(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest())
					.getBean(SessionParamConverter.class).convert(sessionid);
		}
		return session;
	}

	@Override
	public String toString() {
		return sessionid;
	}
}
