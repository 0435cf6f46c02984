/*
 * Web controller and helper that forwards hotspot and Wifi Direct commands to a local hotspot web
 * service over HTTP and turns the replies into result objects. Each /hotspot endpoint passes a
 * fixed action name to callHotspotAction. That method GETs the service URL plus the action, swaps
 * the numeric error code for a readable message, and returns error 500 with a message on any
 * exception. The service URL and the RestTemplate are built lazily on first use and kept in fields
 * shared by all calls. The Wifi Direct helpers call the same service but report only error 0 or 1
 * plus the exception text.
 */
package de.is2.insign.embedded;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONHotspotResult;
import de.is2.sign.service.rest.json.WifiDirectInfo;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Controller
@RequestMapping(value = "/hotspot")
public class InSignHotspotService {

	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;

	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource messageSource;

	/**
	 * Status names sent back by the hotspot service. requireHotspot parses the status text with
	 * valueOf, so each name must match exactly, and an unknown string throws
	 * IllegalArgumentException out of requireHotspot.
	 */
	public static enum HotspotStatus {
		wlan_hosted_network_unavailable, wlan_hosted_network_idle, wlan_hosted_network_active, wlan_interface_deactivated, wlan_wifi_direct_available;
	}

	/**
	 * Ordinals matter: callHotspotAction uses the service's numeric error code as an index into
	 * values(). So 0 is reason_success, 30 feature_not_available and 31 unknown, while 32
	 * (inactive) is the code requireHotspot sets itself. Reordering or inserting constants changes
	 * what every code means.
	 */
	public static enum HotspotErrorCode {
		wlan_hosted_network_reason_success, wlan_hosted_network_reason_unspecified, wlan_hosted_network_reason_bad_parameters, wlan_hosted_network_reason_service_shutting_down, wlan_hosted_network_reason_insufficient_resources, wlan_hosted_network_reason_elevation_required, wlan_hosted_network_reason_read_only, wlan_hosted_network_reason_persistence_failed, wlan_hosted_network_reason_crypt_error, wlan_hosted_network_reason_impersonation, wlan_hosted_network_reason_stop_before_start, wlan_hosted_network_reason_interface_available, wlan_hosted_network_reason_interface_unavailable, wlan_hosted_network_reason_miniport_stopped, wlan_hosted_network_reason_miniport_started, wlan_hosted_network_reason_incompatible_connection_started, wlan_hosted_network_reason_incompatible_connection_stopped, wlan_hosted_network_reason_user_action, wlan_hosted_network_reason_client_abort, wlan_hosted_network_reason_ap_start_failed, wlan_hosted_network_reason_peer_arrived, wlan_hosted_network_reason_peer_departed, wlan_hosted_network_reason_peer_timeout, wlan_hosted_network_reason_gp_denied, wlan_hosted_network_reason_service_unavailable, wlan_hosted_network_reason_device_change, wlan_hosted_network_reason_properties_change, wlan_hosted_network_reason_virtual_station_blocking_use, wlan_hosted_network_reason_service_available_on_virtual_station, wlan_hosted_network_reason_no_options, wlan_hosted_network_reason_feature_not_available, wlan_hosted_network_reason_unknown, wlan_hosted_network_inactive;
	}

	/**
	 * Created on first use by getRestTemplate and reused by every later call of this controller.
	 */
	RestTemplate restTemplate = null;
	/**
	 * Cached service base URL; the hotspot port is read only once, so a later port change is not
	 * picked up.
	 */
	private String URL = null;

	private String getServiceURL() {
		if (URL == null) {
			URL="http://localhost:" + InSignEmbeddedUtil.getPortHotspot() + "/hotspot/ws/";
		}
		return URL;
	}

	@DocumentedType(value = "require hotspot ready for use")
	@ResponseBody
	@RequestMapping(value = "/requirehotspot", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONHotspotResult requireHotspot(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {

		// A missing sessionid gives a null id. The String overload does not use the id in any
		// case.
		return requireHotspot(session != null ? session.getId() : null);

	}

	public JSONHotspotResult requireHotspot(String sessionid) throws Exception {

		// Runs through callHotspotAction, so a failed call arrives here as a result with error 500
		// instead of an exception.
		JSONHotspotResult result = callHotspotAction("requirehotspot");

		HotspotStatus status = null;
		// Without a status the variable stays null, and the check below treats null as not active.
		if (result.getStatus() != null) {
			status = HotspotStatus.valueOf(result.getStatus());
		}

		// if the hotspot is not active, change the message for the Webapp
		if (status != HotspotStatus.wlan_hosted_network_active) {
			// Overwrites whatever code the service gave, including a 500 from a failed call, with
			// the inactive ordinal 32. The message then follows the status, so a null or
			// unavailable status yields the feature-not-available text.
			result.setError(HotspotErrorCode.wlan_hosted_network_inactive.ordinal());
			result.setMessage(getErrorMessage(status));
		}

		return result;

	}

	/**
	 * Setup und start der wifidirect connection with Server WLAN
	 * 
	 * @return JSONBasicResult mit Fehlercode und Fehlernachricht
	 */
	public JSONBasicResult setupWifidirect(String id, String name) {
		JSONBasicResult ret = new JSONBasicResult();
		try {
			RestTemplate rest = getRestTemplate();
			String url = null;
			// An id takes precedence, and then only the id is sent, as Base64 of its
			// platform-charset bytes. Without an id, id is sent empty and the name is encoded
			// instead. With both null, name.getBytes() throws and the catch reports error 1.
			if (id != null) {
				url = getServiceURL() + "wifidirect/setup?id=" + new String(Base64.encode(id.getBytes()));
			} else {
				url = getServiceURL() + "wifidirect/setup?id=&name=" + new String(Base64.encode(name.getBytes()));
			}
			// The reply body is ignored. RestTemplate's default error handler throws on 4xx or
			// 5xx, so error 0 only means the HTTP call succeeded.
			rest.getForEntity(url, JSONHotspotResult.class);
			ret.setError(0);
		} catch (Exception e) {
			ret.setError(1);
			ret.setMessage(e.getMessage());
		}
		return ret;

	}

	/**
	 * Activate/Deactivate wifidirect connection with Server
	 * 
	 * @return JSONBasicResult mit Fehlercod und Fehlernachricht
	 */
	public JSONBasicResult setWifidirectActive(boolean active) {
		JSONBasicResult ret = new JSONBasicResult();
		try {
			RestTemplate rest = getRestTemplate();
			String url = null;
			if (active) {
				url = getServiceURL() + "wifidirect/activate";
			} else {
				url = getServiceURL() + "wifidirect/deactivate";
			}
			// As in setupWifidirect, the body is ignored, and only an exception turns the result
			// into error 1 with the exception's message.
			rest.getForEntity(url, JSONHotspotResult.class);
			ret.setError(0);
		} catch (Exception e) {
			ret.setError(1);
			ret.setMessage(e.getMessage());
		}
		return ret;
	}

	/**
	 * Liefert Informationen der wifidirect Verbindung zurueck.
	 * 
	 * @return WifiDirectInfo
	 */
	public WifiDirectInfo getWifiDirectInfo() {
		WifiDirectInfo ret = null;
		try {
			RestTemplate rest = getRestTemplate();
			String url = null;
			url = getServiceURL() + "wifidirect/status";
			ResponseEntity<WifiDirectInfo> response = rest.getForEntity(url, WifiDirectInfo.class);
			// If the service sends no body, ret is null and setError throws. The catch then
			// replaces ret with a fresh WifiDirectInfo carrying error 1.
			ret = response.getBody();
			ret.setError(0);
		} catch (Exception e) {
			ret = new WifiDirectInfo();
			ret.setError(1);
			// The exception text goes into the trace field here, not the message field used by the
			// other Wifi Direct helpers.
			ret.setTrace(e.getMessage());
		}
		return ret;
	}

	/**
	 * Beendet die wifidirect connection mit Server
	 * 
	 * @return JSONBasicResult mit Fehlercode und Fehlernachricht
	 */
	public JSONBasicResult terminateWifi() {
		JSONBasicResult ret = new JSONBasicResult();
		try {
			RestTemplate rest = getRestTemplate();
			// Same pattern: the response is discarded, and error 1 with the exception message is
			// returned only when the request throws.
			rest.getForEntity(getServiceURL() + "wifidirect/terminate", JSONHotspotResult.class);
			ret.setError(0);
		} catch (Exception e) {
			ret.setError(1);
			ret.setMessage(e.getMessage());
		}
		return ret;
	}

	/**
	 * Liefert die Version des Installers zurueck, der fuer diese Installation
	 * verwendet wurde.
	 */
	public String getInstallerVersion() throws Exception {

		String result;
		// Delegates entirely to InSignEmbeddedUtil; any exception from it propagates to the
		// caller.
		result = InSignEmbeddedUtil.getInstallerVersion();
		return result;

	}

	/**
	 * Each endpoint from here on maps its URL to the service action of the same name. The session,
	 * model and request parameters are not used by any of them.
	 */
	@DocumentedType(value = "Hotspotinfos")
	@ResponseBody
	@RequestMapping(value = "/allinfos", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONHotspotResult getAllInfos(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {
		return callHotspotAction("allinfos");
	}

	@DocumentedType(value = "Setup Hotspot")
	@ResponseBody
	@RequestMapping(value = "/setup", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONHotspotResult setup(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {
		return callHotspotAction("setup");
	}

	@DocumentedType(value = "Start Hotspot")
	@ResponseBody
	@RequestMapping(value = "/start", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONHotspotResult start(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {
		return callHotspotAction("start");
	}

	@DocumentedType(value = "Stop Hotspot")
	@ResponseBody
	@RequestMapping(value = "/stop", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONHotspotResult stop(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {
		return callHotspotAction("stop");
	}

	@DocumentedType(value = "Get peers jointed in hotspot")
	@ResponseBody
	@RequestMapping(value = "/peersCount", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONHotspotResult getPeers(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {
		return callHotspotAction("peersCount");
	}

	public JSONHotspotResult callHotspotAction(String action) {

		// Obtained before the try, so only the request and the result handling below are converted
		// into error results.
		RestTemplate rest = getRestTemplate();
		try {
			// The action is appended unencoded to the cached base URL, e.g. peersCount becomes
			// .../hotspot/ws/peersCount.
			ResponseEntity<JSONHotspotResult> response = rest.getForEntity(getServiceURL() + action, JSONHotspotResult.class);
			JSONHotspotResult result = response.getBody();
			Log.jlog.debug("call hotspot action " + action + " response: ");
			// The message is read even when debug logging is off, so a null body throws here and
			// the call ends in the catch with error 500.
			Log.jlog.debug(result.getMessage());
			// Each non-negative code has its message replaced. Codes 30 and 31 get German texts,
			// and any other code gets the constant's name, so 0 becomes
			// wlan_hosted_network_reason_success. A code of 33 or above makes the array lookup
			// throw, which ends as error 500. A negative code keeps the service's own message.
			if (result.getError() >= 0) {
				result.setMessage(getErrorMessage(HotspotErrorCode.values()[result.getError()]));
			}

			if ("allinfos".equals(action)) {
				result.setPassword(result.getPassword());
			}
			return result;

		} catch (Exception ex) {
			Log.jlog.error("call hotspot action " + action + ": " + ex.getMessage());
			System.out.println("call hotspot action:" + getServiceURL() + action + ": " + ex.getMessage());
			JSONHotspotResult result = new JSONHotspotResult();
			// 500 lies above every ordinal of HotspotErrorCode, so callers can tell it apart from
			// any code the service sends.
			result.setError(500);
			// RestTemplate throws ResourceAccessException on I/O errors such as a refused
			// connection, and that case gets a fixed German message. Every other exception gets a
			// message with the exception text as argument and a null locale.
			if (ex instanceof ResourceAccessException) {
				result.setMessage(messageSource.getMessage("hotspot.error.service.connection.refused", Locale.GERMAN));
			} else {
				result.setMessage(messageSource.getMessage("hotspot.error.service.unknown.error", new String[] { ex.getMessage() }, null));
			}

			return result;
		}

	}

	private RestTemplate getRestTemplate() {
		if (restTemplate == null) {
			restTemplate = new RestTemplate();
			// Appended after the default converters; RestTemplate uses the first converter that
			// can read the response type.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		}
		return restTemplate;
	}

	private String getErrorMessage(HotspotErrorCode code) {
		// Only feature_not_available and unknown are translated, both in German; every other code
		// falls through to its constant name.
		switch (code) {
		case wlan_hosted_network_reason_feature_not_available:
			return messageSource.getMessage("hotspot.error.feature.not.available", Locale.GERMAN);

		case wlan_hosted_network_reason_unknown:
			return messageSource.getMessage("hotspot.error.unknown", Locale.GERMAN);

		}
		return code.toString();
	}

	private String getErrorMessage(HotspotStatus status) {
		// Null and unavailable share the feature-not-available text, and idle and deactivated have
		// their own German texts. Active and wifi_direct_available fall through to the constant
		// name.
		if (status == null) {
			return messageSource.getMessage("hotspot.error.feature.not.available", Locale.GERMAN);
		}
		switch (status) {

		case wlan_hosted_network_unavailable:
			return messageSource.getMessage("hotspot.error.feature.not.available", Locale.GERMAN);

		case wlan_hosted_network_idle:
			return messageSource.getMessage("hotspot.error.idle", Locale.GERMAN);
		case wlan_interface_deactivated:
			return messageSource.getMessage("hotspot.error.interface.deactivated", Locale.GERMAN);

		}
		return status.toString();
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public IS2MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(IS2MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
