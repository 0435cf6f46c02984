package de.is2.sign.service;

import de.is2.sign.service.model.CLIENTPLATFORM;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * Maps the requesting client to the platform stored with a new session. The platform is read from
 * the User-Agent header; a platform that {@link CLIENTPLATFORM} does not name, or a request
 * without that header, maps to {@link CLIENTPLATFORM#UNBEKANNT}.
 */
@Component("clientTypeRequestMapper")
public class ClientTypeRequestMapper {

	public CLIENTPLATFORM map(HttpServletRequest request) {
		String agent = request != null ? request.getHeader(HttpHeaders.USER_AGENT) : null;
		if (agent == null) {
			return CLIENTPLATFORM.UNBEKANNT;
		}
		// Root locale keeps the lower-casing independent of the server locale, so the ASCII
		// matches below always hold.
		agent = agent.toLowerCase(Locale.ROOT);
		// Mobile systems first: their agents also name the desktop system they derive from.
		String platform;
		if (agent.contains("android")) {
			platform = "ANDROID";
		} else if (agent.contains("iphone") || agent.contains("ipad") || agent.contains("ipod")) {
			platform = "IOS";
		} else if (agent.contains("windows")) {
			platform = "WINDOWS";
		} else if (agent.contains("mac os") || agent.contains("macintosh")) {
			platform = "MAC";
		} else if (agent.contains("linux")) {
			platform = "LINUX";
		} else {
			return CLIENTPLATFORM.UNBEKANNT;
		}
		// Matches constant names ignoring case; a platform with no constant gives UNBEKANNT
		// instead of the exception valueOf would throw.
		for (CLIENTPLATFORM value : CLIENTPLATFORM.values()) {
			if (value.name().equalsIgnoreCase(platform)) {
				return value;
			}
		}
		return CLIENTPLATFORM.UNBEKANNT;
	}
}
