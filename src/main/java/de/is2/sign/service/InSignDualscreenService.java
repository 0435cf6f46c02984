package de.is2.sign.service;

import de.is2.sign.extern.ExternLinkBuilder;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds, per dualscreen client id, the URL that client is to show: the session configured with
 * that client id (pushed when the session's UI loads, removed when the session ends) or a URL
 * pushed by the caller through /dualscreen/pushcustomurl.
 */
@Controller
@RequestMapping("/dualscreen")
public class InSignDualscreenService {

	@Autowired
	@Qualifier("externLinkBuilder")
	private ExternLinkBuilder externLinkBuilder;

	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	/**
	 * One URL per client id. A later push for the same client, from a session or as a custom URL,
	 * replaces the earlier one.
	 */
	private final Map<String, String> urls = new ConcurrentHashMap<String, String>();

	/**
	 * Shows the session on its dualscreen client, if it has one: through the extern link of its
	 * extern user, else through the session's own page.
	 */
	public void push(Session session) {
		// A blank client id means the session has no dualscreen client, and nothing is stored.
		String clientId = session.getSessionConfigMutable().getDualscreenClientId();
		if (StringUtils.isBlank(clientId)) {
			return;
		}
		String url = baseservice.getBaseURL() + "/index?sessionid=" + session.getId();
		// The extern link is used only when the session is extern with exactly one extern user.
		// Otherwise the session page stays.
		if (session.isExtern() && session.getExternUserList().size() == 1) {
			ExternUser user = session.getExternUserList().iterator().next();
			url = externLinkBuilder.buildLink(user.getToken(), session.getSessionConfigMutable().isExternLoginRequired());
		}
		Log.jlog.debug("Dualscreen push for client " + clientId + ", session " + session.getId());
		urls.put(clientId, url);
	}

	/**
	 * Ends the display of the session on its dualscreen client.
	 */
	public void stop(Session session) {
		String clientId = session.getSessionConfigMutable().getDualscreenClientId();
		if (StringUtils.isNotBlank(clientId)) {
			Log.jlog.debug("Dualscreen stop for client " + clientId + ", session " + session.getId());
			// Removes whatever is stored for the client, including a custom URL pushed after the
			// session's own.
			urls.remove(clientId);
		}
	}

	@RequestMapping(value = "/pushcustomurl", method = { RequestMethod.POST, RequestMethod.GET }, produces = "text/plain;charset=UTF-8")
	@ResponseBody
	@Secured({ "ROLE_INSIGN_CONTROLLER", "ROLE_RUN_AS_INSIGN_CONTROLLER" })
	public String pushCustomURL(@RequestParam("clientId") String clientId, @RequestParam("url") String url) {
		Log.jlog.debug("Dualscreen push of a custom URL for client " + clientId);
		// Neither value is checked here. Any client id and URL are stored as given.
		urls.put(clientId, url);
		return "OK";
	}

	/**
	 * @return the URL the client is to show, or null when nothing is pushed to it
	 */
	public String getURL(String clientId) {
		return urls.get(clientId);
	}
}
