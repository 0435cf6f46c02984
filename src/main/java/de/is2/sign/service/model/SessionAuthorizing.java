package de.is2.sign.service.model;

import de.is2.sign.mvc.SessionParamConverter;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * The session that authorizes a request ("idVorgangsverwaltung"): the access check requires
 * access to it before any other session of the request. Spring builds it from the parameter
 * through the String constructor; the session is loaded only when asked for. Not a subclass of
 * SessionLoadable: SessionAccessVoter must not count it twice.
 */
public class SessionAuthorizing {

	private final String sessionid;

	/**
	 * Transient, so a serialized copy keeps only the id and loads the session again.
	 */
	private transient Session session;

	public SessionAuthorizing(String sessionid) {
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
		// A null result is not cached, so every call repeats the lookup while the session does not
		// exist.
		if (session == null) {
			// Needs a request bound to the current thread; outside one, currentRequestAttributes
			// throws IllegalStateException.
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
