/*
 * Spring MVC controller under /rest/mobilepairing that links phones, tablets and UPAD devices to
 * inSIGN sessions and users. The web app calls requestcode to create a short-lived pairing code in
 * the PairingStore. The device sends that code to pairmobile, which returns a secure pairing token
 * and notifies the PC client through the process service. Later calls such as checktoken, unpair
 * and unpairall check or remove that token. getPairedDeviceInfo builds the device list that
 * getpaireddevice, needspairing and pairmobile share. In embedded mode, requestcode and unpair
 * share the cancelWifiTimer field to start and later stop wifi-direct.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.MTANStore;
import de.is2.sign.service.model.accessor.PairingCode;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCheckTokenInput;
import de.is2.sign.service.rest.json.JSONHasOfflineSessions;
import de.is2.sign.service.rest.json.JSONMobilePairingInput;
import de.is2.sign.service.rest.json.JSONMobilePairingResult;
import de.is2.sign.service.rest.json.JSONNeedsPairingResult;
import de.is2.sign.service.rest.json.JSONPairedDeviceInfo;
import de.is2.sign.service.rest.json.JSONPairedDevices;
import de.is2.sign.service.rest.json.JSONPairedMobileResult;
import de.is2.sign.service.rest.json.JSONPairedMobilesResult;
import de.is2.sign.service.rest.json.JSONPairingInput;
import de.is2.sign.service.rest.json.JSONRequestPairingCodeResult;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONSetWifiID;
import de.is2.sign.service.rest.json.JSONUnpairInput;
import de.is2.sign.service.rest.json.JSONValidationError;
import de.is2.sign.service.rest.json.JSONValidationErrors;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.sign.service.rest.json.WifiDirectInfo;
import de.is2.sign.util.BalancingCookieHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.validation.FieldError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Handles the pairing process of inSIGN with mobile devices such as mobile phones or tablets.
 * Smartphones are called mobiles within inSIGN. A pairing code is requested from the inSIGN web app,
 * shown to the user and entered on the mobile device, which then receives a pairing token.
 */
@Controller
@RequestMapping("/rest/mobilepairing")
public class InSignMobilePairingService {
	/**
	 * Loads User records whose permanent mobile list holds the device entries read and filtered
	 * below.
	 */
	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;

	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource messageSource;

	/**
	 * Resolves session ids from extern tokens, validates inputs, supplies security info about the
	 * caller and drives wifi-direct in embedded mode.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;
	/**
	 * Holds pairing codes, secure pairing tokens and temporary mobiles, and answers the validity
	 * and ownership checks used by every pairing endpoint.
	 */
	@Autowired
	private PairingStore pairingStore;
	/**
	 * Queried only by getPairingCodeInfo, to add mTAN flags and lifetime to the answer.
	 */
	@Autowired
	private MTANStore mtanStore;
	
	/**
	 * Maps pairing codes, secure tokens and customer ids to the worker node that owns them, so
	 * balanced requests can be redirected before any store access.
	 */
	@Autowired
	private SessionNodeDAO sessionNodeDAO;
	
	/**
	 * Tells whether load balancing is active, gives this worker's id and sets the routing cookie
	 * plus redirect to another node.
	 */
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;
	
	
	/**
	 * Builds and sends notifications to the waiting PC client after pairing or a rejected pairing.
	 */
	@Autowired
	@Qualifier("inSignProcessService")
	private InSignProcessService processservice;
	
	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;
	
	/**
	 * Time zone id used by getpairedmobiles to format the last-used and creation timestamps.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;
	
	/**
	 * All calls into baseservice's wifi-direct methods (setup, info, terminate) happen only when
	 * this is true.
	 */
	@Value("${embeddedMode}")
	private boolean embeddedMode;
	
	/**
	 * Single timer shared by all requests that holds the pending wifi-direct shutdown scheduled by
	 * unpair; requestPairingCode cancels it so a new pairing keeps wifi-direct running.
	 */
	private Timer cancelWifiTimer = null;
		
	/**
	 * Builds the list of paired devices shown for a session. For clientType "smartphonekunde" it
	 * returns at most one customer device. Any other value, including the null that pairMobile
	 * passes, returns the first temporary advisor mobile plus the owner's permanent mobiles
	 * allowed by the session config. Display names are escaped through escapeForJS, and entries
	 * whose name is blank are left out, so the list can be empty.
	 */
	private List<JSONPairedDeviceInfo> getPairedDeviceInfo(String sessionId, String clientType) throws Exception {
		
		List<JSONPairedDeviceInfo> ret = new ArrayList<JSONPairedDeviceInfo>();

		Session session = this.getBaseservice().getSessionAccessor().getSession(sessionId);
		
		// equals is called on the literal, so a null clientType takes the advisor branch instead
		// of throwing.
		if ("smartphonekunde".equals(clientType)) {
			// Smartphones
			String deviceName = null;
			Boolean isApplos = false;
			// In multi-user sessions each extern user pairs separately, so the device is looked up
			// for the user id carried in the caller's extern token.
			if (session.isMultipleUsers()) {
				// get the user id of the extern user from the token
				if (baseservice.getSecurityInfo().getExternUSER() == null) {
					// Callers catch this exception and report it as error 1 with the exception's
					// message.
					throw new Exception("No ExternUser for token found");
				}

				AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
				String userid = externUSER.getExternTokenData().getUserid();

				MobileTemporary mobileKunde = pairingStore.findFirstMobileKundeForUser(userid, sessionId);
				if (mobileKunde != null) {
					deviceName = escapeForJS(mobileKunde.getDisplayName());
					isApplos = mobileKunde.getApplos();
				}
			}	else {
				// Single-user session: the session's first temporary mobile is taken, with true
				// passed here in the customer branch and false in the advisor branch below.
				MobileTemporary mobileKunde = getPairingStore().findFirstMobileForSession(sessionId, true);
				if (mobileKunde != null)
				{
					deviceName = escapeForJS(mobileKunde.getDisplayName());
					isApplos = mobileKunde.getApplos();
				}
			}
			// A null or blank name adds nothing, so an unnamed customer device leaves the list
			// empty and needsPairing then reports that pairing is needed.
			if (StringUtils.isNotBlank(deviceName)) {
				ret.add(new JSONPairedDeviceInfo(escapeForJS(deviceName), isApplos));
			}
		} else {
			// Berater
			MobileTemporary mobileBerater = getPairingStore().findFirstMobileForSession(sessionId, false);
			if (mobileBerater != null) {
				String deviceName = escapeForJS(mobileBerater.getDisplayName());
				Boolean isApplos = mobileBerater.getApplos();
				if (StringUtils.isNotBlank(deviceName)) {
					ret.add(new JSONPairedDeviceInfo(escapeForJS(deviceName), isApplos));
				}
			}

			// Permanent mobiles of the session owner are considered only when app support or UPAD
			// support is switched on for the session.
			if (session.getSessionConfigMutable()
					.getAppSupport()
					|| session.getSessionConfigMutable().getUpadSupport())
			{
				User user = userAccessor.getUser(session.getUser());
				if (user != null)
				{
					Set<Mobile> mobileList = user.getMobileListe();
					if (mobileList.size() > 0)
					{
						for (Mobile mobile : mobileList)
						{
							// A deviceID of "UPAD" marks UPAD entries: app support admits every
							// non-UPAD mobile, UPAD support admits UPAD ones, and both together
							// admit all. Example: app support on, UPAD support off, deviceIDs
							// "abc" and "UPAD" gives only "abc".
							if ((session.getSessionConfigMutable()
									.getAppSupport() && !"UPAD".equals(mobile.getDeviceID()))
									|| (session.getSessionConfigMutable()
											.getUpadSupport() && "UPAD".equals(mobile
											.getDeviceID())))
							{
								ret.add(new JSONPairedDeviceInfo(
										escapeForJS(mobile.getDisplayName()), mobile
												.getApplos()));
								
							}
						}
					}
				}
			}
			
		}

		
		return ret;
	}
	
	/**
	 * Applies ECMAScript escaping first and HTML4 escaping to that result, so the text can sit
	 * inside a JS string within HTML. Example: a"b becomes a\"b and then a\&quot;b. A null input
	 * gives null, which the isNotBlank checks then drop.
	 */
	private String escapeForJS(String s) {
		return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(s));
	}
	
	/**
	 * Returns the paired devices for the session and client type. Errors from the lookup do not
	 * propagate; they come back in the body as error 1 with the exception message.
	 */
	@DocumentedType("Abfragen von gepaired Smartphonesname")
	@ResponseBody
	@RequestMapping(value = "/getpaireddevice", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONPairedDevices getPairedDevice(@RequestBody @Validated JSONPairingInput input) throws Exception {
		// The input session id may be an extern token, so it is mapped to the real session id
		// before any lookup.
		String sessionid = this.getBaseservice().getSessionidFromExternToken(input.getSessionid());
		
		JSONPairedDevices ret = new JSONPairedDevices();
		ret.setMessage("OK");
		ret.setError(0);
		
		try {
			ret.setDevices(getPairedDeviceInfo(sessionid, input.getClienttype()));
		} catch (Exception ex) {
			Log.jlog.error(ex);

			ret.setError(1);
			ret.setMessage(ex.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Tells the web app whether a device must be paired before signing. needsPairing is false as
	 * soon as getPairedDeviceInfo returns any device, and true when it returns none or throws. In
	 * embedded mode, a false result also starts wifi-direct for each of the owner's permanent
	 * mobiles.
	 */
	@DocumentedType("Abfragen ob vor Beginn des Signaturprozesses ein Pairing mit einem Smartphone notwendig ist. Liefert false wenn für den User berits ein Mobilephone gepaired ist.")
	@ResponseBody
	@RequestMapping(value = "/needspairing", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONNeedsPairingResult needsPairing(@RequestBody @Validated JSONPairingInput input) throws Exception {
		// Resolved from the extern token the same way as in getPairedDevice.
		String sessionid = this.getBaseservice().getSessionidFromExternToken(input.getSessionid());

		// fertiges JSON-Objekt fuer die Rueckgabe
		JSONNeedsPairingResult ret = (JSONNeedsPairingResult) this.getBaseservice().validate(input, JSONNeedsPairingResult.class);

		try {
			
			// Same device list as getpaireddevice, so both endpoints agree on what counts as
			// paired.
			List<JSONPairedDeviceInfo> pairedDevices = getPairedDeviceInfo(sessionid, input.getClienttype());

			if (!pairedDevices.isEmpty()) {
				ret.setPairedDevices(pairedDevices);
				ret.setNeedsPairing(false);
				// Wifi Direct aktivieren
				if (embeddedMode) {
					// Wifi-direct is started for the owner's permanent mobiles only, not for
					// temporary ones in the device list.
					Session session = this.getBaseservice().getSessionAccessor().getSession(sessionid);
					Set<Mobile> mobileListe = this.getUserAccessor().getUser(session.getUser())
							.getMobileListe();
					
					for (Mobile mobile : mobileListe)
					{
					
						
						if (mobile.getWifiID() != null)
						{
							// A mobile with a stored wifi id is addressed by that id.
							baseservice.setupWifidirect(mobile.getWifiID(), null);
						}
						else
						{
							// Without a stored wifi id, the name is "insign_" plus the first nine
							// characters of the mobile id, e.g. id "abcdefghijkl" gives
							// "insign_abcdefghi". A shorter id throws, which the catch below turns
							// into error 1 with needsPairing true.
							baseservice.setupWifidirect(null, "insign_" + mobile.getId().substring(0, 9));
						}
					}
				}
			} else {
				ret.setNeedsPairing(true);
			}
		} catch (Exception ex) {
			Log.jlog.error(ex);

			ret.setError(1);
			ret.setMessage(ex.getMessage());
			// On any failure the client is told to pair, so it never skips pairing because of an
			// error.
			ret.setNeedsPairing(true);
		}
		
		return ret;
	}

	/**
	 * Creates a new pairing code for the session and returns it with its remaining lifetime in
	 * milliseconds. A customer code is bound to the extern user id (or "Kunde"); an advisor code
	 * is bound to the session owner. In embedded mode, wifi-direct is started under a name built
	 * from the code.
	 */
	@DocumentedType("Pairing-Code für den aktuellen User anfordern. Dieser dient zur Anzeige in der Webapp und muss vom User in das Mobilephone als Login eingegeben werden. Der Pairing Code ist nur begrenzte Zeit gültig.")
	@ResponseBody
	@RequestMapping(value = "/requestcode", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONRequestPairingCodeResult requestPairingCode(@RequestBody @Validated JSONPairingInput input) throws Exception {
		// existiert die Session?
		JSONRequestPairingCodeResult ret = (JSONRequestPairingCodeResult) getBaseservice().validate(input,
				JSONRequestPairingCodeResult.class);
		// The id is resolved from the extern token first, as in the other session-bound endpoints.
		Session session = getBaseservice().getSession(
				this.getBaseservice().getSessionidFromExternToken(input.getSessionid()));

		ret.setError(0);
		ret.setMessage("OK");

		// kundencode also fuer Kunde oder Auch-Berater
		boolean kundenCode = session.isExtern() || input.getClienttype().equalsIgnoreCase("smartphonekunde")
				|| baseservice.getSecurityInfo().isExternUser();

		// userid is used only for customer codes; it falls back to the literal "Kunde" when no
		// extern user is authenticated.
		String userid;
		if (baseservice.getSecurityInfo().getExternUSER() != null)
		{
			AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
			userid = externUSER.getExternTokenData().getUserid();
			
		}
		else
		{
			userid = "Kunde";
		}
		// Example: an advisor requesting from a non-extern session with client type "smartphone"
		// and no extern user gets a code bound to session.getUser().
		String userID = kundenCode ? userid	: session.getUser();
		
		if (input.getCode() != null)
		{
			// A code the client already holds is passed to the store with true as the second
			// argument before the new code is created; the returned value is not used.
			this.getPairingStore().getPairingCode(input.getCode(), true);
		}

		// A missing isNoSign flag is treated as false.
		boolean isNoSign = input.getIsNoSign() != null ? input.getIsNoSign() : false;
		
		PairingCode code = getPairingStore().createAndStoreUniquePairingCode(userID, session, kundenCode, isNoSign);
		
		ret.setCode(code.getCode());
		// Remaining lifetime = validUntil minus now in milliseconds, e.g. a code valid until now
		// plus 300000 ms gives 300000.
		ret.setLifetime(code.getValidUntil() - new Date().getTime());
		
		//start wifi-direct // FW Einstellung für UPAD
		if (embeddedMode) {
			//noch laufenden Timer zum Beenden von Wifi-Direct abbrechen
			if (cancelWifiTimer != null) {
				// Stops a wifi-direct shutdown still pending from an earlier unpair, so it cannot
				// cut off the device that is about to pair.
				Log.jlog.debug("Cancel cancelWifiTimer");
				cancelWifiTimer.cancel();
			}
			// Wifi-direct is named after the new code, so the device can find it by the code the
			// user enters.
			baseservice.setupWifidirect(null, "insign_" + code.getCode());
		}
		
		
		return ret;
	}
	
	/**
	 * Returns an existing code and its remaining lifetime without creating one. Given a code, it
	 * looks that code up; without one, it looks up the applos code for the session and the user. A
	 * lifetime of -1 means no usable code was found. mTAN data is added whenever the MTAN store
	 * enables it.
	 */
	@DocumentedType("Existierenden Pairing-Code mit Gültigkeitsdauer holen.")
	@ResponseBody
	@RequestMapping(value = "/getPairingCodeInfo", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONRequestPairingCodeResult getPairingCodeInfo(@RequestBody @Validated JSONPairingInput input) throws Exception {
		JSONRequestPairingCodeResult ret = new JSONRequestPairingCodeResult();
		ret.setError(0);
		ret.setMessage("OK");
		

		
		// A code that is no longer found is answered with the same code and lifetime -1, so the
		// client can tell it was already taken.
		if (input.getCode() != null)
		{
			PairingCode pairingCode = this.getPairingStore().getPairingCode(input.getCode(),false);
			if (pairingCode != null)
			{
				ret.setCode(pairingCode.getCode());
				ret.setLifetime(pairingCode.getValidUntil() - new Date().getTime());
				ret.setSendApplosMail(pairingCode.isSendApplosMail());
				ret.setSendApplosSms(pairingCode.isSendApplosSms());
			}
			else
			{
				//code was already taken
				ret.setCode(input.getCode());
				ret.setLifetime(-1L);
			}
		}
		else
		{
			// Customer clients look up codes under the fixed user id "Kunde"; others use the
			// session owner. The session id from the input is used here as given.
			String userId = input.getClienttype().equalsIgnoreCase("smartphonekunde") ? "Kunde" : baseservice.getSession(input.getSessionid())
					.getUser();
					
			PairingCode pairingCode = this.getPairingStore().getApplosPairingCode(input.getSessionid(), userId);
			if (pairingCode != null)
			{
				ret.setCode(pairingCode.getCode());
				ret.setLifetime(pairingCode.getValidUntil() - new Date().getTime());
				ret.setSendApplosMail(pairingCode.isSendApplosMail());
				ret.setSendApplosSms(pairingCode.isSendApplosSms());
			}
			else
			{
				// "undefined" with lifetime -1 signals that no applos code exists for the session
				// and user.
				ret.setCode("undefined");
				ret.setLifetime(-1L);
			}
		}
		// mTAN flag and lifetime are added in every branch above, independent of whether a pairing
		// code was found.
		if(mtanStore.isSendMtan()){
			ret.setSendMtan(true);
			ret.setMtanLifetime(mtanStore.getMtanLifetime());
		}
		return ret;
	}
	
	

	/**
	 * Called by the device with the code the user entered, without a role check. The order is:
	 * redirect to the owning node, check expiry, load the code, reject a device already paired,
	 * then issue the token. On success the device gets the token and user id, and the PC client is
	 * notified with the joined device names. Every failure comes back as error 1 with a message.
	 */
	@DocumentedType(value = "Mobiles Endgerät mit dem aktuellen User verpaaren. Dies muss für jedes Endgerät nur einmalig je Mobile durchgeführt werden. Es wird ein Token und UserID "
			+ "zurückgeliefert, die die Mobile-App dann zukünftig zur Anmeldung "
			+ "verwenden muss."
	)
	@ResponseBody
	@RequestMapping(value = "/pairmobile", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Transactional
	public JSONMobilePairingResult pairMobile(@RequestBody @Validated JSONMobilePairingInput input,
			HttpServletRequest request, HttpServletResponse resp) throws Exception {

		// Validate
		JSONMobilePairingResult ret = (JSONMobilePairingResult) this.getBaseservice().validate(input, JSONMobilePairingResult.class);
		// With balancing active, the code may live on another worker; the request is then sent
		// there by cookie and redirect before the local store is touched.
		if (getBalancingCookieHelper().isBalancingActive())
		{
			SessionNode node = getSessionNodeDAO().findNodeForPairingCode(input.getPairingCode());
			// A code with no node entry, or one owned by this worker, is handled locally.
			if (node != null && !node.getNode().equals(getBalancingCookieHelper().getWorkerID()))
			{
				getBalancingCookieHelper().setCookieAndRedirect(node.getNode(), request, resp);
				// Returned unchanged from validation, because the redirect carries the real
				// answer.
				return ret;
			}
		}
		// abgelaufen?
		if (getPairingStore().pairingCodeStillValid(input.getPairingCode())) {

			// hole die Daten ueber den Code
			PairingCode pairingInfo = getPairingStore().getPairingCode(input.getPairingCode(),false);
			// A code that passed the validity check can still be missing, e.g. when taken in the
			// meantime; that case gets the codeinvalid message.
			if (pairingInfo != null) {
				ret.setUserID(pairingInfo.getUserID());
					
				// Mobiles Endgerät bereits verfpaart?
				if (isMobileAlreadyPaired(pairingInfo.getUserID(), input.getDeviceID())) {
					// Error
					ret.setError(1);
					// The device id matches one of the user's permanent mobiles, so no second
					// token is issued for it.
					ret.setMessage("Dieses Gerät ist bereits verbunden!");
					Log.jlog.debug("Error bereits verbunden");
					
					
					// The PC client is told to abort the signature, so it stops waiting for this
					// device.
					getProcessservice().sendNotification(getProcessservice().createJSONSendNotificationObject("server", pairingInfo.getSessionID(), "pc", NotificationId.UNTERSCHRIFT_ABBRUCH.name(), 
							pairingInfo.getUserID(), "abbruch", true),
							pairingInfo.getUserID());
				} else {

					// Erfolg
					if (pairingInfo.isKundenCode() && ret.getMessage().equals("OK")) {
						// Replaced only while validation left "OK", so a validation message is
						// never overwritten; "kunde" tells the app that it is paired as the
						// customer device.
						ret.setMessage("kunde");
					}
					ret.setIsNoSign(pairingInfo.isNoSign());

					// SecurePairingToken erzeugen
					String appID = getPairingStore().createAndStoreSecurePairingToken(pairingInfo, input);
					// The returned token is what the app must send to checktoken and unpair from
					// now on.
					ret.setPairingToken(appID);
					
					//update wifi-direct info
					if (embeddedMode) {
						// In embedded mode, the wifi-direct peer currently connected is stored on
						// the new mobile, so needsPairing can later address it by id.
						User user = getPairingStore().getUserAccessor().getUser(pairingInfo.getUserID());
						
						
						WifiDirectInfo wifi = baseservice.getWifiDirectInfo();
						// getActive is checked for null before unboxing; the wifi id is stored
						// only when wifi-direct reports no error, is active and connected.
						if (wifi != null && wifi.getError() == 0 && wifi.getActive() != null && wifi.getActive() && wifi.getConnected())
						{
							Set<Mobile> mobiles = user.getMobileListe();
							for (Mobile mobile : mobiles)
							{
								// The new token is compared with mobile ids, so the wifi id lands
								// on the permanent mobile whose id equals the token.
								if (mobile.getId().equals(appID))
								{
									mobile.setWifiID(wifi.getConnectedpeer().getId());
								}
							}
							
	
							//save user for wifi-direct
							getPairingStore().getUserAccessor().saveUser(user);
						}
						
					}


					// Registers the customer token with the session's node, so checktoken for user
					// "kunde" can later find the owning worker.
					if(getBalancingCookieHelper().isBalancingActive() && pairingInfo.isKundenCode()){
						getSessionNodeDAO().addCustomerID(pairingInfo.getSessionID(),appID);
					}

					// Joins the non-blank device names with ", ", e.g. "Tab A" and "Phone B" give
					// "Tab A, Phone B"; the names are already escaped by getPairedDeviceInfo.
					StringBuffer deviceNamesStringBuffer = new StringBuffer();
					boolean notFirst = false;
					// A null client type selects the advisor branch of getPairedDeviceInfo, so the
					// list holds advisor and permanent devices.
					for (JSONPairedDeviceInfo device : getPairedDeviceInfo(pairingInfo.getSessionID(), null)) {
						if (StringUtils.isNotBlank(device.getDeviceName())) {
							if (notFirst) {
								deviceNamesStringBuffer.append(", ");
							} else {
								notFirst = true;
							}
							deviceNamesStringBuffer.append(device.getDeviceName());
						} else {
							Log.jlog.error("Error in InSignMobilePairingService -> /pairmobile: deviceName must not be empty, deviceName is: "+device.getDeviceName()+".");
						}
					}

					// The SMARTPHONE_PAIRED notification carries the device names and the
					// localized success text to the PC client.
					JSONSendNotification createJSONSendNotificationObject = processservice.createJSONSendNotificationObject("server", pairingInfo.getSessionID(), "pc", NotificationId.SMARTPHONE_PAIRED.name(), deviceNamesStringBuffer.toString(),
							getMessageSource().getMessage("pairing.message.successpairing", request), true);

					getProcessservice().sendNotification(createJSONSendNotificationObject, pairingInfo.getUserID());
					
				}
			} else {
				// Error
				ret.setError(1);
				ret.setMessage(getMessageSource().getMessage("pairing.error.codeinvalid", request));
				Log.jlog.debug("Mobile pairing failed. Invalid Code."); 
			}
		} else {
			// Error
			ret.setError(1);
			ret.setMessage(getMessageSource().getMessage("pairing.error.codeexpired", request));
			Log.jlog.debug("Mobile pairing failed. Code expired.");
		}

		return ret;
	}

	/**
	 * Tells the app whether a still-valid code was issued for the customer ("kunde") or the
	 * advisor ("berater"), with error 0. An expired or missing code gives error 1 with a localized
	 * message. No token is created and no state changes.
	 */
	@DocumentedType(value = "Prüfen, ob das Pairingtoken zum Kunden gehört oder zu einem Berater.")
	@ResponseBody
	@RequestMapping(value = "/whoispairingmobile", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })

	public JSONBasicResult whoIsPairingMobile(@RequestBody @Validated JSONMobilePairingInput input,
			HttpServletRequest request) throws Exception {
		JSONBasicResult ret = (JSONBasicResult) this.getBaseservice().validate(input, JSONBasicResult.class);

		boolean codeValid = false;
		// Expiry is checked before the lookup, so an expired code always gets the codeexpired
		// message even if the record is still there.
		codeValid = getPairingStore().pairingCodeStillValid(input.getPairingCode());

		// abgelaufen?
		if (codeValid) {
			PairingCode pairingInfo = getPairingStore().getPairingCode(input.getPairingCode(),false);
			// Erfolg
			if (pairingInfo != null) {
				// Erfolg
				if (pairingInfo.isKundenCode()) {
					ret.setError(0);
					ret.setMessage("kunde");
					// Returning here has the same effect as falling through; both branches end
					// with ret.
					return ret;
				} else {
					ret.setError(0);
					ret.setMessage("berater");
				}
			} else {
				// Error
				ret.setError(1);
				ret.setMessage(getMessageSource().getMessage("pairing.error.codeinvalid", request));
				Log.jlog.debug("Mobile pairing failed. Invalid Code.");
			}
		} else {
			// Error
			ret.setError(1);
			ret.setMessage(getMessageSource().getMessage("pairing.error.codeexpired", request));
			Log.jlog.debug("Mobile pairing failed. Code expired.");
		}

		return ret;

	}

	/**
	 * Hilfsmethode, die überprüft, ob ein MomileEndgerät bereits gepaart ist.
	 * 
	 * @param userID
	 * @param a_strMobileID
	 * @return true, wenn das Gerät dem User bereits zugeordnet ist
	 */
	protected boolean isMobileAlreadyPaired(String userID, String a_strMobileID) {
		// Only the user's permanent mobile list is searched, matching on deviceID, so a temporary
		// mobile with the same device id is not counted. Entries with a null deviceID never match.
		User user = this.getUserAccessor().getUser(userID);
		if (user == null) {
			return false;
		}
		Iterator<Mobile> oIterator = user.getMobileListe().iterator();
		while (oIterator.hasNext()) {
			Mobile oMobile = oIterator.next();
			if (oMobile.getDeviceID() != null && oMobile.getDeviceID().equals(a_strMobileID))
				return true;
		}
		return false;
	}

	/**
	 * Prüfen ob das pairing Token für den User noch gültig ist. Wenn nicht dann neu pairen wäre
	 * notwendig.
	 * 
	 * @param input
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	@DocumentedType(value = "Mobiles Endgerät mit bereits vorhandenem Token (AppID) anmelden. Dient nur zu Prüfung ob das Token noch gültig ist, da es durch De-Pairing sein gültig verloren haben könnte.")
	@ResponseBody
	@RequestMapping(value = "/checktoken", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public JSONBasicResult checkToken(@RequestBody @Validated JSONCheckTokenInput input,
			HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		// A result with error 0 means the token is still known. With balancing active, the request
		// may first be redirected to the node that owns the token.
		JSONBasicResult ret = (JSONBasicResult) this.getBaseservice().validate(input, JSONBasicResult.class);

		if(getBalancingCookieHelper().isBalancingActive()){
			
			SessionNode node = null;
			
			// "kunde" is matched case-insensitively; customer tokens were registered as customer
			// ids in pairMobile, while advisor tokens are found as secure tokens.
			if(input.getUserID().toLowerCase().equals("kunde")){
				node = getSessionNodeDAO().findNodeForCustomerID(input.getPairingToken());
			} else {
				node = getSessionNodeDAO().findNodeForSecureToken(input.getPairingToken());
			}
			/**
			 * SessionNode ist null und das Token existiert auch nicht => Token wurde ungültig?
			 */
			if (node == null && false == getPairingStore().existsToken(input.getUserID(), input.getPairingToken())) {
				// With no node and no local token, the device is told to pair again without trying
				// other workers.
				ret.setError(1);
				ret.setMessage(getMessageSource().getMessage("pairing.error.repair", req));
				Log.jlog.debug("Mobile not paired any more because nodeid was null. please re-pair.");
				return ret;
			}
			
			// The token belongs to another worker, so the client is sent there; the empty result
			// returned below is not the final answer.
			if(node != null && !node.getNode().equals(getBalancingCookieHelper().getWorkerID())){
				getBalancingCookieHelper().setCookieAndRedirect(node.getNode(), req, resp);
				return new JSONBasicResult();
			}
		
		}
		
		// Reached when balancing is off, or when the node is this worker or unknown but the token
		// exists, so this final local check decides.
		if (false == getPairingStore().existsToken(input.getUserID(), input.getPairingToken())) {
			ret.setError(1);
			ret.setMessage(getMessageSource().getMessage("pairing.error.repair", req));
			Log.jlog.debug("UserID"+input.getUserID());
			Log.jlog.debug("Request URL"+req.getRequestURL());
			Log.jlog.debug("Mobile not paired any more. please re-pair.");
		}
			
		

		return ret;
	}

	@DocumentedType(value = "Mobiles Endgerät mit bereits vorhandenem Token wieder entkoppeln.")
	@ResponseBody
	@RequestMapping(value = "/unpair", method = { RequestMethod.POST, RequestMethod.GET }, consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Transactional
	public JSONBasicResult unpair(@RequestBody @Validated JSONUnpairInput input, HttpServletRequest request) throws Exception {
		JSONBasicResult ret = (JSONBasicResult) this.getBaseservice().validate(input, JSONBasicResult.class);

		// With a session id given, the session owner replaces the user id from the input, so every
		// following token check runs against that owner.
		if (input.getSessionid() != null && input.getSessionid().trim().length() > 0)
		{
			input.setUserID(this.getBaseservice().getSessionAccessor().getSession(input.getSessionid()).getUser());
		}
		// An unknown token is reported as already de-paired, and nothing is removed.
		if (false == getPairingStore().existsToken(input.getUserID(), input.getPairingToken())) {
			ret.setError(1);
			ret.setMessage(getMessageSource().getMessage("pairing.error.depaired", request));
			Log.jlog.debug("De-Pairing failed. Was already de-paired.");
		} else {
			
			
			
			boolean denied = false;
			// Customer tokens notify waiting clients only when a non-blank session id was sent; no
			// offline sessions are changed for them.
			if(getPairingStore().isKunde(input.getUserID(), input.getPairingToken())){
				
				if (input.getSessionid() != null && input.getSessionid().trim().length() > 0)
				 {
					Session session = this.getBaseservice().getSessionAccessor().getSession(input.getSessionid());
					
					String clientType = getPairingStore().getClientType(input.getUserID(), input.getPairingToken());
					
					
					notifyAndRemoveWaitingClients(session, "smartphonekunde", processservice.findUseridForSession(session, clientType), input.getPairingToken(), request);

					
				 }
				
				
				
			
			} else if (getPairingStore().isBerater(input.getUserID(), input.getPairingToken())){
				// For advisor tokens the notification needs a loaded session, but offline sessions
				// are lifted in either case.
				if(input.getSessionid() != null){
					Session session = this.getBaseservice().getSessionAccessor().getSession(input.getSessionid());
					
					if(session != null){
						String clientType = getPairingStore().getClientType(input.getUserID(), input.getPairingToken());
						
						notifyAndRemoveWaitingClients(session, clientType, processservice.findUseridForSession(session, clientType), input.getPairingToken(), request);
					}
				}
				// Offline sessions bound to this advisor token are reset so they do not wait for a
				// device that is gone.
				changeOfflineSessions(input.getUserID(), input.getPairingToken());
			} else {
				//token gehoert weder zu einem Kunden noch zu einem Berater
				ret.setError(1);
				// A token that exists but is neither customer nor advisor is refused, and the
				// removal below is skipped.
				ret.setMessage("Denied");
				Log.jlog.debug("De-Pairing failed. Denied.");
				denied = true;
			}
			
			
			if (!denied) {
				//remove the code… if the device is already paired there might be still some codes in the DB
				getPairingStore().expireCode(input.getUserID(), input.getPairingToken());
				// Expiring codes before removing the mobile keeps codes left over from earlier
				// requests from pairing the device again.
				getPairingStore().removeMobile(input.getUserID(), input.getPairingToken());

				ret.setMessage(getMessageSource().getMessage("pairing.message.depaired", request));
				Log.jlog.debug("Mobile de-pairing success.");
			}
			
		}
		
		//Wifi-Direct nach 10 Sekunden beenden
		if (embeddedMode) {
			// Shutdown time is now plus ten seconds, giving the de-pair answer and notifications
			// time to reach the device over wifi-direct.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, 10);

			// Only one shutdown is ever pending: an earlier timer is cancelled before the new one
			// replaces it in the field.
			if (cancelWifiTimer != null) {
				cancelWifiTimer.cancel();
			}
			Log.jlog.debug("Setting CancelWifiTimer");
			// Daemon timer, so its thread does not keep the JVM running.
			cancelWifiTimer = new Timer("cancelSessionThread", true);
			cancelWifiTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					baseservice.terminateWifidirect();
					// One-shot task: after stopping wifi-direct it cancels the timer held in the
					// field, ending the timer thread.
					cancelWifiTimer.cancel();
				}

			}, c.getTime());
			
		}
		

		return ret;
	}

	/**
	 * Lists the owner's permanent mobiles, plus the session's first temporary advisor mobile if
	 * there is one. The sessionid request parameter is converted into a Session before the call.
	 * Timestamps use the pattern "MM dd, yyyy HH:mm:ss" in the berater time zone; a missing
	 * timestamp becomes an empty string.
	 */
	@DocumentedType(value = "Hole liste der permanent gepairten Geräte")
	@ResponseBody
	@RequestMapping(value = "/getpairedmobiles", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONPairedMobilesResult getpairedmobiles(@RequestParam("sessionid") Session session) throws Exception {
		
		// fertiges JSON-Objekt für die Rückgabe
		JSONPairedMobilesResult ret = new JSONPairedMobilesResult();
		ret.setError(0);
		ret.setMessage("OK");


		User user = userAccessor.getUser(session.getUser());
		// A new formatter per request, since SimpleDateFormat keeps state while formatting.
		SimpleDateFormat format = new SimpleDateFormat("MM dd, yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
        
		for (Mobile mobile : user.getMobileListe())
		{
			JSONPairedMobileResult retmobile = new JSONPairedMobileResult();
			retmobile.setDisplayName(mobile.getDisplayName());
			retmobile.setPhoneNumber(mobile.getPhoneNumber());
			retmobile.setDeviceID(mobile.getDeviceID());
			retmobile.setId(mobile.getId());
			
            retmobile.setLastUsed(mobile.getLastUsed() != null	? format.format(mobile.getLastUsed()) : "");
			retmobile.setInitalCreation(mobile.getInitalCreation() != null ? format.format(mobile.getInitalCreation()) : "");

			ret.getMobiles().add(retmobile);
		}

		
		// Check if a berater phone is paired as a temporary mobile device
		MobileTemporary temporaryMobileBerater = pairingStore.findFirstMobileForSession(session.getId(),	false);
		if (null != temporaryMobileBerater)
		{
			JSONPairedMobileResult retmobile = new JSONPairedMobileResult();
			retmobile.setDisplayName(temporaryMobileBerater.getDisplayName());
			retmobile.setPhoneNumber(temporaryMobileBerater.getPhoneNumber());
			retmobile.setDeviceID(temporaryMobileBerater.getDeviceID());
			retmobile.setId(temporaryMobileBerater.getId());

			retmobile.setLastUsed(temporaryMobileBerater.getLastUsed() != null ? format.format(temporaryMobileBerater.getLastUsed()) : "");
			retmobile.setInitalCreation(temporaryMobileBerater.getInitalCreation() != null ? format.format(temporaryMobileBerater.getInitalCreation()) : "");

			
			ret.getMobiles().add(retmobile);
		}

		return ret;
	}
	
	/**
	 * Removes every device of the session owner, both temporary mobiles of the session and
	 * permanent mobiles. On success it clears codes, tells waiting "smartphone" and "upad"
	 * clients, and lifts all of the owner's offline sessions. If neither removal reports success,
	 * it returns error 1.
	 */
	@DocumentedType(value = "Alle mobilen Endgeräte des Users entkoppeln.")
	@ResponseBody
	@RequestMapping(value = "/unpairall", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONBasicResult unpair(@NotEmpty @RequestParam("sessionid") Session session, HttpServletResponse resp,
		HttpServletRequest request) throws Exception
	{
		// fertiges JSON-Objekt für die Rückgabe
		JSONBasicResult ret = new JSONBasicResult();

		
		// The non-short-circuit | makes both removals run even when the first already returns
		// true; the result is true if either removed something.
		boolean unpair = getPairingStore().unpairTemporaryMobilesforUser(session.getUser(), session.getId()) | userAccessor.removeAllMobiles(session.getUser());
		if (unpair)
		{
			Log.jlog.debug("Mobile de-pairing success.");

			getPairingStore().clearCodes();
			// With a null token, notifyAndRemoveWaitingClients drops every waiting client of the
			// given type instead of a single one.
			notifyAndRemoveWaitingClients(session, "smartphone", session.getUser(), null, request);
			notifyAndRemoveWaitingClients(session, "upad", session.getUser(), null, request);
			// A null token makes changeOfflineSessions reset every offline session of the owner.
			changeOfflineSessions(session.getUser(), null);
			
			ret.setError(0);
			ret.setMessage(getMessageSource().getMessage("pairing.message.successdepairing", request));
		}
		else
		{
			ret.setError(1);
			ret.setMessage(getMessageSource().getMessage("pairing.error.generaldepairing", request));

		}
		return ret;



	}
	
	/**
	 * Stores a wifi-direct id on the permanent mobile whose id equals the given pairing token,
	 * then saves the user. The reply is "ok" with error 0 whether or not a mobile matched; no role
	 * check is declared.
	 */
	@DocumentedType(value = "Setze Wifi-Direct-ID für Pairingcode")
	@ResponseBody
	@RequestMapping(value = "/setWifiID", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public JSONBasicResult setWifiDirectID(@RequestBody @Validated JSONSetWifiID input, HttpServletResponse resp,
		HttpServletRequest request) throws Exception
	{
		// fertiges JSON-Objekt für die Rückgabe
		JSONBasicResult ret = new JSONBasicResult();

	
		User user = getPairingStore().getUserAccessor().getUser(input.getUserID());
		
		Set<Mobile> mobiles = user.getMobileListe();
		for (Mobile mobile : mobiles)
		{
			if (mobile.getId().equals(input.getPairingToken()))
			{
				mobile.setWifiID(input.getWifiID());
			}
		}
		
		getPairingStore().getUserAccessor().saveUser(user);

	


		ret.setMessage("ok");
		ret.setError(0);

		return ret;



	}

	/**
	 * Removes customer devices of the session. In a single-user session, all temporary mobiles
	 * assigned to the customer are removed. In a multi-user session, only those of the calling
	 * extern user are removed, and a missing extern user or nothing removed is only logged. Error
	 * is 0 in every case; the success message is set only in the single-user branch.
	 */
	@DocumentedType(value = "Alle Kundengeräte der Session entkoppeln.")
	@ResponseBody
	@RequestMapping(value = "/unpairallCustomer", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured(value = { "CONTENT_OWNER" })
	public JSONBasicResult unpairCustomer(@NotEmpty @RequestParam("sessionid") Session session, HttpServletResponse resp,
			HttpServletRequest request) throws Exception {
		// fertiges JSON-Objekt für die Rückgabe
		JSONBasicResult ret = new JSONBasicResult();
		if (!session.isMultipleUsers())
		{
			Log.jlog.debug("Mobile de-pairing ExternUser.");

			// Single-user sessions have one customer, so all customer-assigned temporary mobiles
			// of the session go at once.
			getPairingStore().unpairTemporaryMobilesWithZuordnungKunde(session.getId());

			ret.setMessage(getMessageSource().getMessage("pairing.message.successdepairing", request));

		}
		else
		{

			if (baseservice.getSecurityInfo().getExternUSER() != null)
			{
				String userid = baseservice.getSecurityInfo().getExternUSER().getExternTokenData().getUserid();
				if (getPairingStore().unpairTemporaryMobilesforUser(userid, session.getId()))
				{

					Log.jlog.debug("Mobile unpaired for ExternUser: " + userid);
				}
				else
				{
					Log.jlog.debug("NOTHING unpaired for ExternUser: " + userid);

				}
				
			}
			else
			{
				Log.jlog.debug("NOTHING UNPAIRED!!! NO ExternUser found");
			}
			
		}



		ret.setError(0);

		return ret;



	}



	/**
	 * Tells the waiting sign client of the given type that its device was unpaired, then removes
	 * it from the waiting list. A pairing token limits the removal to that client, and null
	 * removes every waiting client of the type. Removal is keyed on the session owner, not on
	 * userid.
	 */
	protected void notifyAndRemoveWaitingClients(Session session, String clientType, String userid, String pairingToken,
			HttpServletRequest request)
	{
		// getClientType may yield null for a token, which then skips notification and removal.
		if (clientType == null)
		{
			return;
		}

		// Without a waiting sign client, nobody needs the notice and nothing is removed.
		if (session.hasWaitingSignClient())
		{
			session.sendNotification(clientType, NotificationId.SMARTPHONE_UNPAIRED.name(), userid,
					getMessageSource().getMessage("pairing.message.disconnected", request), true,
					pairingToken);
			if (pairingToken != null)
			{
				getBaseservice().getSessionAccessor().removeWaitingSignClient(session.getUser(), clientType,
						pairingToken);
			}
			else
			{
				getBaseservice().getSessionAccessor().removeAllWaitingSignClients(session.getUser(),
						clientType);
			}
		}

	}


	/**
	 * Hebt die Offline-Vorgänge des Users auf, die zum Pairing-Token gehören (alle, wenn kein Token angegeben ist).
	 * 
	 * @param userid
	 * @param pairingToken
	 */
	private void changeOfflineSessions(String userid, String pairingToken)
	{
		// Runs when the token does not belong to a temporary code, or when no token is given. For
		// each offline session of the user whose offline token equals pairingToken (any offline
		// session when it is null), it clears the offline pairing code, sets offline false and
		// saves. Example: token "t1", offline tokens "t1" and "t2" resets only the first.
		if (!getPairingStore().isTemporaryCode(userid, pairingToken) || pairingToken == null)
		{
			Collection<SessionInfo> sessionInfos = getBaseservice().getSessionAccessor().getSessiondao()
					.findSessions(
							userid);

			for (SessionInfo info : sessionInfos)
			{
				if (info.getOffline() && ((StringUtils.isNotBlank(info.getOfflineToken())
						&& info.getOfflineToken().equals(pairingToken)) || pairingToken == null))
				{
					// Offlineprozess aufheben

					Session s = this.getBaseservice().getSessionAccessor().loadSession(info.getSessionid(),
							null, null);
					// Both offline fields are cleared together, so the session loses its offline
					// device binding and its offline state at once.
					s.setOfflinePairingCode("");
					s.setIsOffline(false);
					getBaseservice().getSessionAccessor().saveSession(info.getSessionid());

				}

			}

		}
	}
	
	

	/**
	 * Catch-all for this controller, delegated to the base service so errors look the same as in
	 * other services; validation failures go to processValidationError, which Spring prefers as
	 * the more specific match.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request,
								 HttpServletResponse response,
								 Exception exp) throws JsonGenerationException,
														JsonMappingException,
														IOException
	{
		// delegate to the handleExceptions implementation of the base service
		getBaseservice().handleExceptions(request, response, exp);
	}
	
	/**
	 * Renders the "upadpairingwindow" view with the given url in the model; it has no method
	 * restriction or role check.
	 */
	@RequestMapping(value = "/openupadpairingwindow")
	public String openUpad(@RequestParam("url") String url, Model model) throws Exception {
		model.addAttribute("url", url);
		return "upadpairingwindow";
	}
	
	
	/**
	 * Reports whether the user has an offline session bound to the given token, or any offline
	 * session when no token is sent. With a session id in the body, its owner becomes the user
	 * checked; the loop stops at the first match.
	 */
	@DocumentedType("Abfrage ob der Nutzer über Offline-Vorgänge verfügt")
	@ResponseBody
	@RequestMapping(value = "/hasOffline", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.APPLICATION_JSON_VALUE)
	public JSONHasOfflineSessions hasOfflineSessions(
			@NotEmpty @RequestParam("sessionid") Session session, 
			@RequestBody @Validated  JSONUnpairInput input)
			throws Exception {
		Log.jlog.debug("Checking Device for Offline-Session");
		boolean hasOfflineSession =false;
		JSONHasOfflineSessions ret = new JSONHasOfflineSessions();
		
		if (input.getSessionid() != null && input.getSessionid().trim().length() > 0){
			input.setUserID(this.getBaseservice().getSessionAccessor().getSession(input.getSessionid()).getUser());
		}
		
		Collection<SessionInfo> sessionInfos = baseservice.getSessionAccessor().getSessiondao().findSessions(input.getUserID());
		for (SessionInfo info : sessionInfos) {
			// Offline tokens are compared null-safely; a null input token matches every offline
			// session.
			if(info.getOffline() 
				&& ((info.getOfflineToken() != null && info.getOfflineToken().equals(input.getPairingToken())) || input.getPairingToken() == null)) {
				hasOfflineSession = true;
				break;
			}
		}
		
		
		ret.setHasOfflineSessions(hasOfflineSession);
		ret.setError(0);
		
		return ret;
	}
	
	

	
	/**
	 * Answers bean validation failures with HTTP 400 and a body whose message is the JSON list of
	 * failed fields.
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public JSONBasicResult processValidationError(MethodArgumentNotValidException ex) {
		Log.jlog.error("InSignMobilePairingService: validation failed", ex);
		List<FieldError> fieldErrors = ex.getBindingResult().getFieldErrors();
		return createResponseFromErrors(fieldErrors);
	}

	/**
	 * Copies each failed field's name and default message into a JSONValidationErrors object and
	 * serializes it with Jackson into the message, with error 1. If serialization fails, the
	 * message stays an empty string and the error is only logged.
	 */
	private JSONBasicResult createResponseFromErrors(List<FieldError> fieldErrors) {
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(1);

		JSONValidationErrors validationErrors = new JSONValidationErrors();
		List<JSONValidationError> errors = validationErrors.getErrors();

		for (FieldError fieldError : fieldErrors) {
			JSONValidationError validationError = new JSONValidationError();
			validationError.setPath(fieldError.getField());
			validationError.setMessage(fieldError.getDefaultMessage());
			errors.add(validationError);
		}
		ObjectMapper objectMapper = new ObjectMapper();
		String message = "";
		try {
			message = objectMapper.writeValueAsString(validationErrors);
		} catch (JsonProcessingException e) {
			Log.jlog.error(e);
		}
		ret.setMessage(message);
		return ret;
	}

	/**
	 * Setters replace collaborators that Spring otherwise injects; messageSource, sessionNodeDAO
	 * and balancingCookieHelper have getters only.
	 */
	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public IS2MessageSource getMessageSource() {
		return messageSource;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public void setPairingStore(PairingStore pairingStore) {
		this.pairingStore = pairingStore;
	}

	public PairingStore getPairingStore() {
		return pairingStore;
	}

	public void setMtanStore(MTANStore mtanStore) {
		this.mtanStore = mtanStore;
	}

	public MTANStore getMtanStore() {
		return mtanStore;
	}

	public SessionNodeDAO getSessionNodeDAO() {
		return sessionNodeDAO;
	}

	public BalancingCookieHelper getBalancingCookieHelper() {
		return balancingCookieHelper;
	}

	public void setProcessservice(InSignProcessService processservice) {
		this.processservice = processservice;
	}

	public InSignProcessService getProcessservice() {
		return processservice;
	}


}
