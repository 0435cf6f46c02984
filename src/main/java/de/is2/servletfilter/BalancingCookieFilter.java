/*
 * Sends each request to the cluster node that holds its session when balancing is active. The
 * session id comes from the request parameter, or from a confirmation token or pairing code. This
 * node's worker id comes from a cached server id. A node is looked up for `sessionidtoload`,
 * `sessionid` or `idVorgangsverwaltung`, in that order. If another node owns it, the helper sets
 * the balancing cookie and redirects. A redirect counter kept in a cookie stops loops and removes
 * the session's node entry. Otherwise the cookie may be set for this node, the counter is reset
 * and the chain goes on.
 */
package de.is2.servletfilter;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.util.BalancingCookieHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("balancingFilter")
@Scope("singleton")
public class BalancingCookieFilter extends GenericFilterBean {

	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource is2MessageSource;

	@Autowired
	private SessionNodeDAO sessionNodeDAO;

	@Autowired
	private SessionAccessor sessionAccessor;

	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	@Value("${balancing.nodeidenvproperty}")
	private String serverIDEnvPropertyName;

	/**
	 * Worked out once by `getServerID` and reused for all later requests of this singleton.
	 */
	private String serverID;

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// With balancing off, requests pass through with no cookies or lookups.
		if (false == balancingCookieHelper.isBalancingActive()) {
			chain.doFilter(req, res);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		String sessionid = request.getParameter("sessionid");

		// when a given page should be ignored for redirection
		Boolean isForOffline = (Boolean) request.getAttribute("isForOffline");
		if (isForOffline != null && isForOffline) {
			chain.doFilter(req, res);
			return;
		}

		// Without a `sessionid` parameter, a confirmation link's token is looked up in memory and
		// then in the DAO; a `signapp` pairing code is resolved through the node DAO.
		if (sessionid == null) {
			String reqUrl = request.getRequestURL().toString();
			if (reqUrl.contains("/aushaendigung/bestaetigen") && request.getParameter("token") != null) {
				sessionid = sessionAccessor.findSessionIdByAushaendigung(request.getParameter("token"));
				if (sessionid == null) {
					sessionid = sessionAccessor.getSessiondao().getSessionIdByAushaendigung(request.getParameter("token"));
				}
				Log.jlog.debug("Balancing: detected sessionid by confirmationlink. sessionid is: " + sessionid);
			} else if (reqUrl.contains("/signapp") && request.getParameter("code") != null) {
				SessionNode sessionNode = sessionNodeDAO.findNodeForPairingCode(request.getParameter("code"));
				if (null != sessionNode) {
					sessionid = sessionNode.getId();
					Log.jlog.debug("Balancing: detected sessionid by applos-pairingcode. sessionid is: " + sessionid);
				}
			}
		}

		String sessionidtoload = request.getParameter("sessionidtoload");

		try {
			// Failures here, including host lookup errors from `getServerID`, are only logged; the
			// request goes on with whatever worker id the helper then reports.
			balancingCookieHelper.initWorkerID(getServerID(request), request.getCookies());
		} catch (Exception exp) {
			Log.jlog.error("Error initalizing workerID", exp);
		}
		String myWorkerNodeID = balancingCookieHelper.getWorkerID();
		Log.jlog.debug("processing request on node " + myWorkerNodeID + ": " + balancingCookieHelper.getQueryURL(request));

		// No session to route, so the request stays on this node; the cookie is written only when
		// always-set is configured.
		if (sessionid == null && sessionidtoload == null) {
			Log.jlog.debug("Balancing: no sessionid for request " + balancingCookieHelper.getQueryURL(request));
			if (balancingCookieHelper.isAlwaysSetCookie()) {
				balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
			}

			chain.doFilter(req, res);
			return;
		}

		if (sessionid != null) {
			Log.jlog.debug("Balancing: found sessionid " + sessionid + " for request " + balancingCookieHelper.getQueryURL(request));
		}

		// SavedRequest saved in a Cookie
		HttpSession session = request.getSession();
		SavedRequest savedRequest = (SavedRequest) session.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
		if (savedRequest != null) {
			response.addCookie(new Cookie("SAVED_REQUEST", savedRequest.getRedirectUrl()));
		}
		Log.jlog.debug("Balancing: i'm node " + myWorkerNodeID);

		// `sessionidtoload` takes precedence; `sessionid` is used only when it is absent.
		if (sessionidtoload != null) {
			Log.jlog.debug("Balancing: found sessionidtoload " + sessionidtoload + " for request " + balancingCookieHelper.getQueryURL(request));
			SessionNode sessionNodeToLoad = sessionNodeDAO.findNodeForSession(sessionidtoload);
			if (sessionNodeToLoad != null) {
				Log.jlog.debug("Balancing: sessionidtoload " + sessionidtoload + " is on node " + sessionNodeToLoad.getNode());
				if (false == sessionNodeToLoad.getNode().equals(myWorkerNodeID)) {
					if (sessionid != null) {
						// evtl. alte Session speichern
						sessionAccessor.saveSession(sessionid);
					}
					// A false result means a redirect loop was found; the request then falls
					// through and is served locally.
					if (setCookieAndRedirect(request, response, sessionNodeToLoad, sessionidtoload)) {
						return;
					}
				} else if (balancingCookieHelper.isAlwaysSetCookie()) {
					balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
				}
			}
		} else if (sessionid != null) {
			SessionNode sessionNode = sessionNodeDAO.findNodeForSession(sessionid);

			String idAuthorizingParam = request.getParameter("idVorgangsverwaltung");

			// Redirects only when no `idVorgangsverwaltung` parameter is present. The filter
			// returns here whatever `setCookieAndRedirect` reports.
			if (sessionNode != null && (!sessionNode.getNode().equals(myWorkerNodeID)) && idAuthorizingParam == null) {
				Log.jlog.debug("Balancing: Session " + sessionid + " is on node " + sessionNode.getNode() + " my node id is " + myWorkerNodeID + " ==> redirect");
				setCookieAndRedirect(request, response, sessionNode, sessionid);
				return;
			}

			// The `idVorgangsverwaltung` value is looked up as a session id. The request is
			// redirected to its node only when both sessions are known and that node is not this
			// one.
			if (idAuthorizingParam != null) {
				SessionNode sessionNodeVorgangsverwaltung = sessionNodeDAO.findNodeForSession(idAuthorizingParam);
				if (sessionNode != null && sessionNodeVorgangsverwaltung != null && !sessionNodeVorgangsverwaltung.getNode().equals(myWorkerNodeID)) {
					Log.jlog.debug("Balancing: SessionVorgangsverwaltung " + idAuthorizingParam + " is on node " + sessionNodeVorgangsverwaltung.getNode()
						+ " my node id is " + myWorkerNodeID + "==>redirect");
					// Redirects to the idVorgangsverwaltung node, where the mismatch was detected.
					setCookieAndRedirect(request, response, sessionNodeVorgangsverwaltung, idAuthorizingParam);
					return;
				} else if (balancingCookieHelper.isAlwaysSetCookie()) {
					balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
				}
			} else if (balancingCookieHelper.isAlwaysSetCookie()) {
				balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
			}
		}

		// reset redirect cookie
		balancingCookieHelper.addRedirectCookie(response, 0);

		// Reached when the request is served on this node, after the redirect counter cookie was
		// reset to 0.
		chain.doFilter(req, res);
	}

	/**
	 * Priority order: the Java system property named by the config, then the environment variable
	 * of that name, then the local host name, then the request's server name and port. For
	 * example, with only the environment variable set to "n2", the result is "n2". If every source
	 * is blank the field stays null and is tried again on the next call.
	 */
	protected String getServerID(HttpServletRequest request) throws UnknownHostException {
		if (serverID == null) {
			// `getLocalHost` throws `UnknownHostException` when the host cannot be resolved, and
			// that exception propagates to the caller.
			String hostname = (InetAddress.getLocalHost() != null) ? InetAddress.getLocalHost().getHostName() : null;
			String systemProperty = null;
			String systemEnvProperty = null;

			if (StringUtils.isNotBlank(serverIDEnvPropertyName)) {
				systemProperty = System.getProperty(serverIDEnvPropertyName);
				systemEnvProperty = System.getenv(serverIDEnvPropertyName);
				Log.jlog.debug("property-key (nodeid detection) for environment: " + serverIDEnvPropertyName);
				Log.jlog.debug("java-property (nodeid detection): " + systemProperty);
				Log.jlog.debug("environment-property (nodeid detection): " + systemEnvProperty);
			} else {
				Log.jlog.debug("no property found for nodeid detection over environment-variable.");
			}

			if (StringUtils.isNotBlank(serverIDEnvPropertyName) && StringUtils.isNotBlank(systemProperty)) {
				serverID = systemProperty;
				Log.jlog.debug("Take ServerID Value from ENV Value for " + serverIDEnvPropertyName + ": " + serverID);
			} else if (StringUtils.isNotBlank(serverIDEnvPropertyName) && StringUtils.isNotBlank(systemEnvProperty)) {
				serverID = systemEnvProperty;
				Log.jlog.debug("Take ServerID Value from ENV Value for " + serverIDEnvPropertyName + ": " + serverID);
			} else if (StringUtils.isNotBlank(hostname)) {
				Log.jlog.info("InetAddress.localHost.hostName:" + hostname);
				serverID = hostname;
			} else if (request != null) {
				// fallback
				String reqhost = request.getServerName() + ":" + request.getServerPort();
				Log.jlog.debug("ServerID from request is " + reqhost);
				serverID = reqhost;
			}
		}
		return serverID;
	}

	/**
	 * Returns false after a loop is detected, having reset the counter and removed the session's
	 * node entry. Returns true once the helper has set the cookie and redirected.
	 */
	protected boolean setCookieAndRedirect(HttpServletRequest request, HttpServletResponse response, SessionNode sessionNode, String sessionID) {
		if (isRedirectLoop(sessionNode, request, response)) {
			Log.jlog.warn("Balancing: Redirect-Loop detected, deleting Session with ID " + sessionID);
			balancingCookieHelper.addRedirectCookie(response, 0);
			sessionNodeDAO.remove(sessionID);
			return false;
		}
		balancingCookieHelper.setCookieAndRedirect(sessionNode.getNode(), request, response);
		return true;
	}

	/**
	 * Also writes the incremented counter cookie, so it must run once per redirect. Counts 0, 1
	 * and 2 allow a redirect, and a request arriving with count 3 is treated as a loop.
	 */
	protected boolean isRedirectLoop(SessionNode sessionNode, HttpServletRequest request, HttpServletResponse response) {
		int redirectCounter = balancingCookieHelper.getRedirectCount(request);
		if (redirectCounter > 2) {
			return true;
		}
		balancingCookieHelper.addRedirectCookie(response, ++redirectCounter);
		Log.jlog.debug("Balancing: Redirect No. " + redirectCounter);
		return false;
	}
}
