/*
 * Spring MVC controller under /extern that hands a signing session to one or more external users
 * and takes it back. /beginmulti (and /begin, which wraps it) creates the users through
 * ExternUsersCreator, sends start mails in order and marks the session extern. Customers enter
 * through /direktbearbeitung or /bearbeitung, can request a new password through /sendPW, and
 * finish through /bearbeitung/fertig, which fires server-side callbacks, sends mails and starts
 * the next user in order. /abort pulls the session back. Session objects are changed under
 * baseservice.getSemaphore(id) locks and persisted with saveSession, and every exception goes to
 * baseservice.handleExceptions.
 */
package de.is2.sign.extern;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.messages.IS2MessageSource;
import de.is2.servletfilter.SingleSignONFilter;
import de.is2.sign.controller.InSignViewController;
import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.security.LogoutService;
import de.is2.sign.security.NoSessionException;
import de.is2.sign.security.SessionLockedException;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Downloader;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.SummaryExtern;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.accessor.TemporaryMobileStore;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONExternMultiuserResult;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.service.rest.json.JSONStartExternMultiuser;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.sms.ISMSLockedService;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerBeanMapper;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/extern")
public class InSignExternService {

	/**
	 * Passed unchanged to the help view as hideFillOut.
	 */
	@Value("${gui.help.hideFillOut}")
	private boolean hideHelpFillOut;

	@Autowired
	@Qualifier("smsSender")
	private ISMSSender smsSender;

	@Autowired
	@Qualifier("smsLockedService")
	private ISMSLockedService smsLockedService;

	/**
	 * Used to unpair temporary mobiles when one user finishes, when the whole extern phase
	 * finishes, and on abort.
	 */
	@Autowired
	private PairingStore pairingStore;

	@Autowired
	@Qualifier("logoutService")
	private LogoutService logoutService;

	@Autowired
	@Qualifier("appIDGenerator")
	private AppIDGenerator appIDGenerator;

	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource messageSource;

	@Autowired
	@Qualifier("externMailService")
	private ExternMailService externMailService;

	@Autowired
	@Qualifier("serverSideCallback")
	private ServerSideCallback serverSideCallback;

	@Autowired
	@Qualifier("externUsersCreator")
	private ExternUsersCreator externUsersCreator;

	@Autowired
	@Qualifier("inSignViewController")
	private InSignViewController inSignViewController;

	/**
	 * Used only by the direct-entry endpoint; every other method reaches sessions through
	 * baseservice.getSessionAccessor().
	 */
	@Autowired
	@Qualifier("sessionAccessor")
	protected SessionAccessor sessionAccessor;

	/**
	 * Maps a session id to the epoch millis of the last successful password send in sendPW, which
	 * enforces a 30 second gap per session.
	 */
	private HashMap<String, Long> resetPasswordMap = new HashMap<String, Long>();

	@Autowired
	private MailTemplate mailTemplate;

	/**
	 * Used once, to drop mobiles assigned to the customer before new extern users are created.
	 */
	@Autowired
	private TemporaryMobileStore tempMobileStore;

	@Autowired
	private SingleSignONFilter ssofilter;

	@Autowired
	private DozerBeanMapper dozerBeanMapper;

	@Autowired
	private UserAccessor userAccessor;

	/**
	 * Passed into the summary model as tracekit.
	 */
	@Value("${logging.tracekit}")
	private boolean tracekit;

	@DocumentedType(value = "Hilfeseite für den Kunden")
	@RequestMapping(value = "/hilfe", method = RequestMethod.GET)
	@Secured({ "ROLE_ANONYMOUS", "ROLE_INSIGN_EXTERNUSER" })
	public String help(ModelMap model) {
		model.addAttribute("extern", true);
		model.addAttribute("hideFillOut", hideHelpFillOut);
		return "hilfe";
	}

	@DocumentedType(value = "Einstiegspunkt für Aufruf durch den Kunden. Lädt die angegebene Session und löst einen Redirect auf die Hauptseite aus.")
	@RequestMapping(value = "/bearbeitung", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.TEXT_HTML_VALUE })
	@Secured({ "CONTENT_OWNER" })
	public String externBearbeiten(@RequestParam("token") SessionLoadable session, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ExternUser externUser = getExternUser(session.getSession());
		if (externUser.getVorgangfertig() != null && externUser.getVorgangfertig()) {
			model.addAttribute("externBearbeitungFinished", true);
			return getSummary(session.getSession(), model, request);
		} else {
			return inSignViewController.index(session.getSession(), null, null, null, model, request, response);
		}
	}

	@DocumentedType(value = "Direkter Einstiegspunkt für Aufruf durch den Kunden. Logt den Kunden ein und lädt die angegebene Session.")
	@RequestMapping(value = "/direktbearbeitung", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.TEXT_HTML_VALUE })
	public String externBearbeitenDirekt(@RequestParam("direkttoken") String token, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		ExternTokenData extdata = sessionAccessor.getSessiondao().findExternTokenData(token);
		if (extdata == null) {
			throw new NoSessionException();
		}
		String extSessionID = extdata.getSessionid();
		Session session = sessionAccessor.loadSession(extSessionID, null, null);
		if (session == null || session.getSessionConfigMutable().isExternLoginRequired()) {
			throw new NoSessionException();
		}

		// The copy differs from the stored token data only in its fifth argument, which is forced
		// to true here. It is put into the HTTP session under externtokendata, the key sendPW
		// reads, before the SSO filter logs in the recipient with the stored password hash.
		ExternTokenData extdatassoenabled = new ExternTokenData(extSessionID, extdata.getUserid(), extdata.getRecipient(), extdata.getPassword(), true, extdata.getTokenused(), extdata.isSyncEdit());
		request.getSession().setAttribute("externtokendata", extdatassoenabled);
		ssofilter.login(request, extdata.getRecipient(), extdatassoenabled.getPassword());
		// The redirect hands the same token to /bearbeitung, so the editing page loads after the
		// login above.
		return "redirect:bearbeitung?token=" + token;
	}

	@ResponseBody
	@DocumentedType(value = "Sendet das Zugangspasswort an die hinterlegte eMail-Adresse oder Handynummer des externen Users.")
	@RequestMapping(value = "/sendPW", method = { RequestMethod.POST, RequestMethod.GET })
	public JSONBasicResult sendPW(HttpServletRequest request) throws Exception {
		JSONBasicResult ret = new JSONBasicResult();
		ExternTokenData tokendata = (ExternTokenData) request.getSession().getAttribute("externtokendata");

		if (tokendata != null) {

			ExternUser externUser = baseservice.getSessionAccessor().selectExternUser(tokendata.getUserid());
			if (externUser == null) {
				throw new NoExternUserException();
			}

			boolean extern = baseservice.getSessionAccessor().isSessionExtern(tokendata.getSessionid());
			if (!extern) {
				throw new SessionLockedException();
			}

			// The SMS lock is checked only for users without mail delivery. It throws only when
			// the last-used check fails and the number is also locked.
			if (!externUser.getSendEmails()) {
				if (!smsLockedService.checkLastUsed_OK(externUser.getRecipientsms())) {
					if (smsLockedService.checkifLocked(externUser.getRecipientsms())) {
						Log.jlog.error("Locked SMS Service for mobile: " + externUser.getRecipientsms());
						throw new SmsSendingException("Sending failed, SMS Service locked!");
					}
				}
			}

			// 30s Wartezeit!
			Long timestamp = resetPasswordMap.get(tokendata.getSessionid());
			// Example: last send at 1,000,000 ms and now 1,020,000 gives 20,000 < 30,000, so error
			// 1 is returned without a new password. At 1,031,000 the request goes through.
			if (timestamp != null) {
				long time = new Date().getTime() - timestamp;
				if (time < 1000 * 30) {
					ret.setError(1);
					return ret;
				}
			}

			// SHA-256 with a null salt; updateToken hashes a submitted password the same way to
			// compare it with the stored value.
			ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);
			String generatedPw = appIDGenerator.generatePw();
			String encodedPW = encoder.encodePassword(generatedPw, null);
			// Uses the session already in memory and falls back to loading it.
			Session session = baseservice.getSessionAccessor().getSession(tokendata.getSessionid());
			if (session == null) {
				session = baseservice.getSessionAccessor().loadSession(tokendata.getSessionid(), null, null);
			}

			// The session is fetched again under its semaphore, and only the ExternUser found
			// there gets the new hash. The externUser read earlier through selectExternUser still
			// holds the old hash, which the SMS failure path writes back.
			synchronized (baseservice.getSemaphore(session.getId())) {
				session = baseservice.getSessionAccessor().getSession(session.getId());
				ExternUser loadedExternUser = baseservice.getSessionAccessor().findExternUser(session.getId(), tokendata.getUserid());
				loadedExternUser.setPassword(encodedPW);
				baseservice.getSessionAccessor().saveSession(session.getId());
			}

			// The plaintext password is placed only in the template attributes under the $Password
			// name; the session stores just its hash.
			Map<String, Object> mailTextAttributes = new HashMap<>();
			mailTextAttributes.put(TemplateVar.$Password.name(), generatedPw);
			mailTemplate.addMailProperties(mailTextAttributes, session, request);

			// If an extern mail was stored for this recipient, its salutation and address go into
			// the session mail data. The password subject becomes a localized prefix plus the
			// stored subject, in the advisor's language or the JVM default locale.
			Downloader mail = externMailService.getCreator().getExternMail(session.getId(), externUser.getRecipient());
			if (mail != null) {
				session.getMaildata().setSalutation(mail.getSalutation());
				session.getMaildata().setEmpfaenger(mail.getRecipientMail());
				session.getMaildata().setEmpfaengerExtern(mail.getRecipientMail());

				User berater = userAccessor.getUser(session.getUser());
				Locale locale = berater.getLanguage() != null ? Locale.forLanguageTag(berater.getLanguage()) : Locale.getDefault();
				session.getMaildata().setSubject_passwort(messageSource.getMessage("mt.subject.pass.prefix", locale) + mail.getSubject());
			}

			// Mail is used only when no SMS number exists and mail delivery is on. Otherwise the
			// SMS route is taken, and an empty number is rejected before anything is sent.
			if (externUser.getRecipientsms() == null && externUser.getSendEmails()) {
				externMailService.sendMailPassword(session, null, mailTextAttributes);
			}
			else {

				if (externUser.getRecipientsms().isEmpty()) {
					throw new SmsSendingException("No phone number provided!");
				}

				try {
					externMailService.sendExternPasswortSMS(externUser.getRecipientsms(), mailTextAttributes);
				} catch (SmsSendingException e) {
					Log.jlog.error("Sending failed, not updating ExternUser " + externUser.getRecipient(), e);
					ExternUser loadedExternUser = baseservice.getSessionAccessor().findExternUser(session.getId(), tokendata.getUserid());
					loadedExternUser.setPassword(externUser.getPassword());
					baseservice.getSessionAccessor().saveSession(session.getId());
					throw new SmsSendingException("Sending failed, not updating ExternUser", e);
				}

			}

			// Replaces the HTTP-session token data with the new hash and false as the sixth
			// argument. The SSO flag is carried over. The throttle starts only after a successful
			// send.
			ExternTokenData extdatassoenabled = new ExternTokenData(tokendata.getSessionid(), tokendata.getUserid(), tokendata.getRecipient(), encodedPW, new Boolean(tokendata.getSingleSignOnEnabled()), false, tokendata.isSyncEdit());
			request.getSession().setAttribute("externtokendata", extdatassoenabled);
			resetPasswordMap.put(tokendata.getSessionid(), new Date().getTime());
		}

		// Also reached when no token data was in the HTTP session.
		ret.setError(0);
		return ret;
	}

	@DocumentedType(value = "Zeigt die Zusammenfassungs-Seite der externen Bearbeitung an.")
	@RequestMapping(value = "/summary", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT })
	@Secured({ "CONTENT_OWNER" })
	public String getSummary(@NotEmpty @RequestParam("sessionid") Session session, ModelMap model, HttpServletRequest request) throws Exception {
		prepareExternSummary(session, model, request);
		return "index";
	}

	@DocumentedType(value = "Gibt eine Session aus der externen Bearbeitung zurück")
	@RequestMapping(value = "/bearbeitung/fertig", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT })
	@Secured({ "CONTENT_OWNER" })
	public String zurueckgeben(@NotEmpty @RequestParam("sessionid") Session session, @RequestParam("withDocuments") boolean withDocuments, @RequestParam(value = "gdprDeclined", required = false) boolean gdprDeclined, @RequestParam("clientInfo") String clientInfoString, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONClientInfo clientInfo = getClientInfo(clientInfoString);
		finishExternBearbeitung(session, withDocuments, request, clientInfo, gdprDeclined);
		model.addAttribute("externBearbeitungFinished", true);

		String eMail = session.getInitalSessionConfiguration().getUserEmail();
		model.addAttribute("eMailBerater", !StringUtils.isBlank(eMail));

		baseservice.getSessionAccessor().saveSession(session.getId());
		ExternUser extUser = getExternUser(session);
		String r = "";
		if (StringUtils.isNotBlank(extUser.getCallbackURL())) {
			r = "redirect:" + extUser.getCallbackURL();
		}
		else {

			r = getSummary(session, model, request);
		}
		logoutService.logout(request, response);
		Log.jlog.debug("Logout authentiated User.");
		return r;
	}

	@DocumentedType(value = "Beendet die externen Bearbeitung ohne den Status des Vorgangs zu verändern.")
	@RequestMapping(value = "/bearbeitung/exit", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT })
	@Secured({ "CONTENT_OWNER" })
	public String exitextern(@NotEmpty @RequestParam("sessionid") Session session, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		baseservice.getSessionAccessor().saveSession(session.getId());
		ExternUser extUser = getExternUser(session);
		logoutService.logout(request, response);
		return "redirect:" + extUser.getCallbackURL();
	}

	@SuppressWarnings("deprecation")
	private void finishExternBearbeitung(Session session, boolean withDocuments, HttpServletRequest request, JSONClientInfo clientInfo, boolean dsgvoVerweigert) throws Exception, SessionNotFoundException, NoExternUserException, JsonProcessingException {

		String serverSideCallBackURL = baseservice.getServerSideCallbackUrl(session, request);

		if (false == session.isMultipleUsers()) {

			ExternUser extUser = getExternUser(session);
			extUser.setDsgvoDeclined(dsgvoVerweigert);
			extUser.setVorgangfertig(true);
			doCallBacksAndStatusUpdates(session, request, clientInfo, serverSideCallBackURL, null, withDocuments, extUser, dsgvoVerweigert);

		}
		else {

			if (baseservice.getSecurityInfo().getExternUSER() == null) {
				Log.jlog.debug("NO ExternUser authenticated!");
				throw new NoExternUserException();
			}

			AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
			String userid = externUSER.getExternTokenData().getUserid();

			ExternUser extUser = getExternUser(session);

			if (extUser == null) {
				throw new NoExternUserException();
			}
			extUser.setDsgvoDeclined(dsgvoVerweigert);
			if (pairingStore.unpairTemporaryMobilesforUser(userid, session.getId())) {
				Log.jlog.debug("Mobile unpaired for ExternUser: " + userid);
			}
			else {
				Log.jlog.debug("NOTHING unpaired for ExternUser: " + userid);
			}

			extUser.setVorgangfertig(true);
			int counter = 0;
			Set<ExternUser> externUserList = session.getExternUserList();

			// Starts at list size plus one, a value that stays only when every user is already
			// finished. The current user is already marked done, so it is skipped in the loop.
			int lowestActiveOrderNumber = externUserList.size() + 1;
			for (ExternUser user : externUserList) {
				if (user.getVorgangfertig() != null && user.getVorgangfertig()) {
					counter++;
					continue;
				}
				if (lowestActiveOrderNumber > user.getOrderNumber()) {
					lowestActiveOrderNumber = user.getOrderNumber();
				}

			}

			JSONExternUserResult result = new JSONExternUserResult();
			result.setExternUser(extUser.getRecipient());
			result.setToken(extUser.getToken());
			result.setError(0);

			result.setMessage("Called /extern/bearbeitung/fertig ");
			result.setUsermessage("OK");

			// The serialized result is the payload of the VORGANGABGESCHLOSSEN callback in
			// doCallBacksAndStatusUpdates.
			ObjectMapper mapper = getObjectMapper();

			String strData = mapper.writeValueAsString(result);

			if (counter == externUserList.size()) {
				doCallBacksAndStatusUpdates(session, request, clientInfo, serverSideCallBackURL, strData, withDocuments, extUser, dsgvoVerweigert);
			}
			else {
				Log.jlog.debug("Call serverSideCallback: " + serverSideCallBackURL + " Status: " + ServerSideCallBackEventIDs.SINGLEEXTERNALUSERCOMPLETEDPROCESSING);
				serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.SINGLEEXTERNALUSERCOMPLETEDPROCESSING);
			}

			// Example: users ordered 1, 2, 3 and user 1 finishes, so the lowest active order is 2.
			// Since 1 != 2, start mails go to every unfinished user with order 2. If two users
			// share order 1 and one finishes, the lowest stays 1 and nobody is mailed. If all
			// users are finished, no user matches the sentinel.
			if (extUser.getOrderNumber() != lowestActiveOrderNumber) {
				for (ExternUser user : externUserList) {
					if (!(user.getVorgangfertig() != null && user.getVorgangfertig())) {
						if (user.getOrderNumber() == lowestActiveOrderNumber) {
							// The start mail is rebuilt from the extern mail stored for this
							// recipient, which setExternal saved together with the password. The
							// access link is built from the user's token and the session's
							// login-required flag.
							Downloader mail = externMailService.getCreator().getExternMail(session.getId(), user.getRecipient());
							JSONStartExtern inputUser = new JSONStartExtern();
							inputUser.setText(mail.getText());
							inputUser.setSubject(mail.getSubject());
							inputUser.setOrderNumber(user.getOrderNumber());
							inputUser.setSender(mail.getSender());
							inputUser.setPassword(mail.getPassword());
							inputUser.setRecipient(mail.getRecipientMail());
							inputUser.setRecipientsms(mail.getRecipientSMS());
							inputUser.setRecipientcc(mail.getRecipientMailcc());
							inputUser.setSalutation(mail.getSalutation());
							inputUser.setNote(mail.getNote());

							JSONExternUserResult userResult = new JSONExternUserResult();
							userResult.setError(0);
							userResult.setPassword(mail.getPassword());
							userResult.setExternAccessLink(externUsersCreator.getExternLinkBuilder().buildLink(user.getToken(), session.getSessionConfigMutable().isExternLoginRequired()));
							externMailService.sendMailStart(session, inputUser, userResult);

						}
					}
				}
			}

		}
	}

	/**
	 * Runs in this order: unpair all the session's mobiles, clear the extern flag, and mark the
	 * session completed with an accounting event when configured and the GDPR consent was not
	 * declined. EXTERNBEARBEITUNGFERTIG always fires; VORGANGABGESCHLOSSEN fires under the same
	 * condition as the completion, with strData (null for single-user sessions). The session is
	 * saved before any mail goes out, so the state is persisted even if mailing throws. Stored
	 * extern mails are cleaned last.
	 */
	private void doCallBacksAndStatusUpdates(Session session, HttpServletRequest request, JSONClientInfo clientInfo, String serverSideCallBackURL, String strData, boolean withDocuments, ExternUser extUser, Boolean dsgvoVerweigert) throws NoSuchAlgorithmException, SmsSendingException, MessagingException, IOException, ZipException, SignEngineException, SessionNotFoundException {
		Log.jlog.debug("Finishing extern Session " + session.getId());
		pairingStore.unpairTemporaryMobiles(session.getId());

		setExtern(session, false);
		if (session.getSessionConfigImmutable().isExternCompleteOnFinish() && !dsgvoVerweigert) {
			session.setSucessfullyCompleted(true);
			baseservice.getAccountingAdapter().addFertigEvent(session);
		}

		Log.jlog.debug("Call serverSideCallback: " + serverSideCallBackURL + " Status: " + ServerSideCallBackEventIDs.EXTERNBEARBEITUNGFERTIG);
		serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.EXTERNBEARBEITUNGFERTIG);
		if (session.getSessionConfigImmutable().isExternCompleteOnFinish() && !dsgvoVerweigert) {
			Log.jlog.debug("Call serverSideCallback: " + serverSideCallBackURL + " Status: " + ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);
			serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN, strData);
		}
		baseservice.getSessionAccessor().saveSession(session.getId());

		// Only users with mail delivery explicitly on get the finished mail; null counts as off.
		if (extUser.getSendEmails() != null && extUser.getSendEmails()) {
			Log.jlog.debug("ExternUser sendMailBearbeitungFertig...");
			externMailService.sendMailBearbeitungFertig(session, withDocuments, request);
		}

		cleanExternMails(session);
	}

	/**
	 * A null string yields an empty client info. Malformed JSON throws from readValue, and unknown
	 * fields are ignored.
	 */
	private JSONClientInfo getClientInfo(String clientInfoString) throws IOException, JsonParseException, JsonMappingException {
		ObjectMapper mapper = getObjectMapper();
		JSONClientInfo clientInfo;
		if (clientInfoString == null) {
			clientInfo = new JSONClientInfo();
		}
		else {
			clientInfo = mapper.readValue(clientInfoString, JSONClientInfo.class);
		}
		return clientInfo;
	}

	/**
	 * A fresh mapper on every call; unknown JSON properties are ignored instead of failing.
	 */
	private ObjectMapper getObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	/**
	 * Records the audit data (time, remote address and the ids of all session documents) in the
	 * extern summary. It then fixes the extern documents' display names to carry their file
	 * extension before building the comma-separated name list and the other model entries.
	 */
	private void prepareExternSummary(Session session, ModelMap model, HttpServletRequest request) throws NoExternUserException {

		// Audit-Eintrag für "Extern bearbeitet". Zus. zeitstempel und userip
		SummaryExtern summaryExtern = session.getSummaryExtern();
		summaryExtern.setExternTimestamp(new Date());
		summaryExtern.setExternUserIp(request.getRemoteAddr());

		for (Document document : session.getDocumentList()) {
			summaryExtern.getExternDocids().add(document.getId());
		}

		for (Document doc : baseservice.getSessionAccessor().getDocumentsExtern(session)) {
			doc.setDisplayname(createDisplayname(doc, doc.getDocumentStorage().getDocumentType().getFile_extension()));
		}

		model.addAttribute("tracekit", tracekit);
		model.addAttribute("session", session);
		model.addAttribute("showExternSummary", true);

		ExternUser externUser = getExternUser(session);
		model.addAttribute("externtoken", externUser.getToken());
		model.addAttribute("extsender", externUser.getSender());
		model.addAttribute("extsubject", externUser.getSubject());
		model.addAttribute("exttext", externUser.getText());
		List<Document> docs = baseservice.getSessionAccessor().getDocumentsExtern(session);
		ArrayList<String> docnames = new ArrayList<String>();
		for (Document doc : docs) {
			docnames.add(doc.getDisplayname());
		}

		// Names are joined with a non-breaking HTML space for direct output in the view.
		model.addAttribute("commaSepratedDocList", StringUtils.join(docnames.toArray(), ",&nbsp;"));

		model.addAttribute("dokumente", baseservice.getSessionAccessor().getDocumentsExtern(session));
		model.addAttribute("summary", summaryExtern);
	}

	/**
	 * Takes the user id from the authenticated extern user's token data and returns the first
	 * session user with that id. It throws NoExternUserException when nobody is authenticated or
	 * nobody matches.
	 */
	private ExternUser getExternUser(Session session) throws NoExternUserException {
		AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
		if (externUSER == null) {
			throw new NoExternUserException();
		}
		String userid = externUSER.getExternTokenData().getUserid();
		Set<ExternUser> externUserList = session.getExternUserList();
		for (ExternUser user : externUserList) {
			if (userid.equals(user.getUserid())) {
				return user;
			}
		}
		throw new NoExternUserException();

	}

	/**
	 * Example: "Vertrag" with "pdf" gives "Vertrag.pdf", and "Vertrag.pdf" stays as is. The check
	 * is case-sensitive, so "Vertrag.PDF" becomes "Vertrag.PDF.pdf".
	 */
	protected String createDisplayname(Document document, String fileExt) {
		String displayname = document.getDisplayname();
		String fileExtWithDot = "." + fileExt;
		return displayname.endsWith(fileExtWithDot) ? displayname : displayname + fileExtWithDot;
	}

	/**
	 * Single-user start. It validates the input, forces mail delivery on, wraps the input in a
	 * one-element multi-user request, clears the existing extern users and saves, then delegates
	 * to /beginmulti. A multi result without a user list, as on error, is copied field by field
	 * into the single result. Otherwise the first user's result is returned with the multi
	 * result's user message.
	 */
	@Deprecated
	@DocumentedType(value = "Setze eine Session auf den Status in 'extern' Bearbeitung und erzeuge hierfür einen neuen User. 'sendEmails' wird automatisch aktiviert. Noch nutzbar aber veraltet. Alternative: /beginmulti mit einem Nutzer aufrufen.", publicapi = true)
	@RequestMapping(value = "/begin", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })

	public JSONExternUserResult setExternal(@RequestParam("sessionid") SessionLoadable session, @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession, @NotNull @RequestBody JSONStartExtern input, HttpServletRequest request) throws Exception { // @formatter:on

		JSONExternUserResult ret = (JSONExternUserResult) baseservice.validate(input, JSONExternUserResult.class);
		if (ret.getError() != 0) {
			return ret;
		}

		JSONStartExternMultiuser externMultiuser = new JSONStartExternMultiuser();
		ArrayList<JSONStartExtern> list = new ArrayList<JSONStartExtern>();
		list.add(input);
		input.setSendEmails(true);
		externMultiuser.setExternUsers(list);
		Session sessionloaded = session.getSession();
		synchronized (sessionloaded) {
			sessionloaded.getExternUserList().clear();
			baseservice.getSessionAccessor().saveSession(sessionloaded.getId());
		}

		JSONExternMultiuserResult externalMultiResult = setExternal(session, authorizingSession, externMultiuser, request);
		if (externalMultiResult.getExternUsers() == null) {
			dozerBeanMapper.map(externalMultiResult, ret);
			return ret;
		}
		JSONExternUserResult externalResult = externalMultiResult.getExternUsers().get(0);

		externalResult.setUsermessage(externalMultiResult.getUsermessage());

		return externalResult;
	}

	@DocumentedType(value = "Setze eine Session auf den Status in 'extern' Bearbeitung und erzeuge hierfür \"n\" neue User. Wenn das Passwort und der Link im response enthalten sein sollen, müssen die Flags 'sendEmails' und 'sendSMS' false sein.", publicapi = true)
	@RequestMapping(value = "/beginmulti", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public JSONExternMultiuserResult setExternal(@RequestParam("sessionid") SessionLoadable sessionloadable, @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession, @NotNull @RequestBody JSONStartExternMultiuser input, HttpServletRequest request) throws Exception { // @formatter:on

		// Validation errors are returned before any lock is taken.
		JSONExternMultiuserResult ret = (JSONExternMultiuserResult) baseservice.validate(input, JSONExternMultiuserResult.class);

		if (ret.getError() != 0) {
			return ret;
		}
		Session session = sessionloadable.getSession();
		// The session is re-read under its semaphore, so all changes below apply to the instance
		// other locked requests see.
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionloadable.getSession();
			// The previous user set is kept so GDPR flags can be copied to new users whose token
			// matches an old one.
			Set<ExternUser> externListOld = session.getExternUserList();

			if (!BooleanUtils.isTrue(input.getKeepExisiting())) {
				session.setExternUserList(new HashSet<ExternUser>());
			}

			tempMobileStore.removeMobilesWithZuordnungKunde(session.getId());
			List<JSONStartExtern> userListInput = input.getExternUsers();
			ArrayList<JSONExternUserResult> userListResult = new ArrayList<JSONExternUserResult>();
			Log.jlog.debug("Anzahl User: " + userListInput.size());
			Log.jlog.debug("MultipleUsers: " + session.isMultipleUsers());

			String password = null;
			boolean mailsSend = false;

			// Users are created in input order. The first creation error returns error 1 with that
			// message at once, and the session is not saved by this method.
			for (JSONStartExtern inputUser : userListInput) {
				Log.jlog.debug("User Mail: " + inputUser.getRecipient() + " Tele: " + inputUser.getRecipientsms() + " Roles: " + Arrays.toString(inputUser.getRoles()));
				JSONExternUserResult userResult = externUsersCreator.createExternUser(session, inputUser);
				if (userResult.getError() != 0) {

					ret.setError(1);
					ret.setMessage(userResult.getMessage());
					return ret;
				}
				userListResult.add(userResult);
			}
			// Pass i stops once any mail has been sent. Without inOrder, every mail-enabled user
			// is mailed in pass 1. With inOrder, pass i mails only users with order number i.
			// Example: orders 2 and 3 only. Pass 1 sends nothing; pass 2 mails the order-2 user
			// and saves the order-3 user's mail with its password for later, then the loop ends.
			for (int i = 1; i <= userListResult.size() && !mailsSend; i++) {
				for (int a = 0; a < userListResult.size(); a++) {

					JSONExternUserResult userResult = userListResult.get(a);
					JSONStartExtern inputUser = userListInput.get(a);

					// Passwort zum Vorgang speichern! Muendl. Uebermittlung
					if (isSendTanMuendlich(session)) {
						// With oral TAN delivery this ends holding the password of the last user
						// processed; it is used only in the single-user message below.
						password = userResult.getPassword();
					}

					if (userResult.getSendEmails() != null && userResult.getSendEmails() && (!input.isInOrder() || userResult.getOrderNumber() == i)) {
						// Mails senden
						JSONBasicResult mailResult = externMailService.sendMailStart(session, inputUser, userResult);
						if (mailResult.getError() != 0) {
							dozerBeanMapper.map(mailResult, ret);
							return ret;
						}
						mailsSend = true;
						externMailService.getCreator().saveExternMail(session.getId(), inputUser, session.getSessionConfigMutable().isExternLoginRequired());

					}

				}
				// Runs only after some mail was sent. If no user was mailed, passwords and links
				// stay in the response, as the endpoint describes.
				for (int a = 0; (mailsSend && a < userListResult.size()); a++) {
					JSONExternUserResult userResult = userListResult.get(a);
					JSONStartExtern inputUser = userListInput.get(a);
					if (input.isInOrder() && userResult.getSendEmails() != null && userResult.getSendEmails() && userResult.getOrderNumber() != i) {
						// PW Mails speichern für die Versandzeitpunkte abspeichern
						inputUser.setPassword(userResult.getPassword());
						externMailService.getCreator().saveExternMail(session.getId(), inputUser, session.getSessionConfigMutable().isExternLoginRequired());
					}
					// Users reached by mail or SMS get no link in the response, and no password
					// either unless oral TAN delivery applies.
					if (inputUser.isSendEmails() || inputUser.isSendSMS()) {
						// Passwort soll nur wg. Muendl. uebermittlung gesetzt werden
						if (!isSendTanMuendlich(session)) {
							userResult.setPassword(null);
						}

						userResult.setExternAccessLink(null);

					}

				}
			}
			// Marks the session extern and handed out only after every user was created and mailed
			// without error.
			setExtern(session, true);

			session.setSessionAusgehaendigtOriginal(true);

			for (ExternUser oldExtern : externListOld) {
				ExternUser externUserToUpdate = findMatchingExternUser(session, oldExtern.getToken());
				if (externUserToUpdate != null) {
					externUserToUpdate.setDsgvoAbfrage(oldExtern.isDsgvoAbfrage());
					externUserToUpdate.setDsgvoDeclined(oldExtern.isDsgvoDeclined());
				}
			}

			// festlegen ob ein Nutzer ausreicht oder nicht

			boolean specificRolesSet = false;
			// A single user still counts as multiple when its recipient equals the extern role of
			// any signature config in any document. Example: recipient "kunde" and a signature
			// config with extern role "kunde" set specificRolesSet.
			if (session.getExternUserList().size() == 1) {
				for (Document doc : session.getDocumentList()) {
					for (ExternUser ext : session.getExternUserList()) {
						for (SignatureConfig conf : doc.getSignatureConfigMap()) {
							if (ext.getRecipient() != null && ext.getRecipient().equals(conf.getExternRole())) {
								specificRolesSet = true;
							}
						}
					}
				}
			}

			// Multiple users get the multi message. A single user gets the oral-TAN message with
			// #TAN# replaced by the password, or the plain success message.
			if (session.getExternUserList().size() > 1 || specificRolesSet)

			{
				session.setMultipleUsers(true);
				session.touch(false);
				ret.setUsermessage(baseservice.getIs2MessageSource().getMessage("extern.start.success.message.multi", request));
			}
			else

			{
				if (isSendTanMuendlich(session)) {
					session.setMultipleUsers(false);
					ret.setUsermessage(baseservice.getIs2MessageSource().getMessage("extern.start.success.messagemittan", request).replaceAll("#TAN#", password));
				}
				else {
					session.setMultipleUsers(false);
					ret.setUsermessage(baseservice.getIs2MessageSource().getMessage("extern.start.success.message", request));

				}
			}
			// The whole setup is persisted in one save at the end, while still under the
			// semaphore.
			baseservice.getSessionAccessor().saveSession(session.getId());
			Log.jlog.debug("Anzahl User: " + userListInput.size());
			Log.jlog.debug("MultipleUsers: " + session.isMultipleUsers());
			ret.setExternUsers(userListResult);
			ret.setError(0);
			ret.setMessage("ok");
			return ret;
		}
	}

	/**
	 * True only when oral TAN delivery is explicitly set (null counts as false) and the session
	 * requires an extern login.
	 */
	protected boolean isSendTanMuendlich(Session session) {
		return session.getSessionConfigMutable().getMuendlicheTANUebermittlung() != null && session.getSessionConfigMutable().getMuendlicheTANUebermittlung() && session.getSessionConfigMutable().isExternLoginRequired();
	}

	@DocumentedType(value = "Token ggf. wieder reaktivieren und wenn es reaktiviert wurde ein neues Passwort für den externen User vergeben.", publicapi = true)
	@RequestMapping(value = "/updatetoken", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })

	public JSONExternUserResult updateToken(@RequestParam("sessionid") SessionLoadable sessionload, @NotNull @RequestBody JSONExternUserResult input, HttpServletRequest request) throws Exception { // @formatter:on
		JSONExternUserResult ret = (JSONExternUserResult) baseservice.validate(input, JSONExternUserResult.class);

		if (ret.getError() != 0) {
			return ret;
		}
		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionload.getSession();
			if (session != null) {
				if (session.getExternUserList() != null) {
					Set<ExternUser> externUserList = session.getExternUserList();
					for (ExternUser ext : externUserList) {
						ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);
						String encodePassword = encoder.encodePassword(input.getPassword(), null);
						if (input.getToken().equals(ext.getToken()) || (input.getExternUser() != null && input.getPassword() != null && input.getExternUser().equals(ext.getRecipient()) && encodePassword.equals(ext.getPassword()))) {
							if (ext.getTokenused()) {
								JSONExternUserResult updatePassword = externUsersCreator.updatePassword(input, ext);
								session.touch(true);
								baseservice.getSessionAccessor().saveSession(session.getId());
								return updatePassword;
							}
							else {
								return input;
							}
						}
					}
				}
			}
		}
		ret.setMessage("Keinen User gefunden");
		ret.setError(1);
		return ret;
	}

	@DocumentedType(value = "Token ggf. wieder reaktivieren und wenn es reaktiviert wurde ein neues Passwort für den externen User vergeben.", publicapi = true)
	@RequestMapping(value = "/newtoken", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public JSONExternUserResult newToken(@RequestParam("sessionid") SessionLoadable sessionload, @RequestParam("token") String token, HttpServletRequest request) throws Exception { // @formatter:on
		JSONExternUserResult ret = new JSONExternUserResult();

		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionload.getSession();
			if (session != null) {
				if (session.getExternUserList() != null) {
					Set<ExternUser> externUserList = session.getExternUserList();
					for (ExternUser ext : externUserList) {
						if (token != null && token.equals(ext.getToken())) {
							JSONExternUserResult update = externUsersCreator.newToken(ext, session.getSessionConfigMutable().isExternLoginRequired());
							session.touch(true);
							baseservice.getSessionAccessor().saveSession(session.getId());
							return update;
						}
					}
				}
			}
		}
		ret.setMessage("Keinen User gefunden");
		ret.setError(1);
		return ret;
	}

	@DocumentedType(value = "Ersetzt die Informationen eines bestehenden extern-Users.", publicapi = true)
	@RequestMapping(value = "/updateUser", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public JSONExternUserResult updateExternUser(@RequestParam("sessionid") SessionLoadable sessionload, @RequestParam("token") String token, @NotNull @RequestBody JSONStartExtern input, HttpServletRequest request) throws Exception { // @formatter:on

		JSONExternUserResult ret = (JSONExternUserResult) baseservice.validate(input, JSONExternUserResult.class);

		if (ret.getError() != 0) {
			return ret;
		}

		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();

		if (session == null) {
			throw new SessionNotFoundException();
		}
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionload.getSession();
			ExternUser externUserToUpdate = findMatchingExternUser(session, token);

			if (externUserToUpdate != null) {
				ret = externUsersCreator.updateExternUser(input, externUserToUpdate, session);
				session.touch(true);
				baseservice.getSessionAccessor().saveSession(session.getId());
				return ret;
			}
		}

		ret.setMessage("Keinen User gefunden");
		ret.setError(1);
		return ret;
	}

	@DocumentedType(value = "Holt den Status der Session für einen Extern-Nutzer.", publicapi = true)
	@RequestMapping(value = "/status", method = { RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public JSONSessionStatusResult getStatus(@RequestParam("sessionid") SessionLoadable sessionload, @RequestParam("token") String token, HttpServletRequest request) throws Exception { // @formatter:on

		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();
		if (session == null) {
			throw new SessionNotFoundException();
		}
		JSONSessionStatusResult ret = new JSONSessionStatusResult();
		ret.setError(0);

		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionload.getSession();
			ExternUser externUser = findMatchingExternUser(session, token);

			if (externUser != null) {
				ret.setSucessfullyCompleted(BooleanUtils.isTrue(externUser.getVorgangfertig()));
				return ret;
			}
		}

		ret.setMessage("Keinen User gefunden");
		ret.setError(1);
		return ret;
	}

	/**
	 * StringUtils.equals is null-safe, so a null token matches a user whose token is also null.
	 * The first match in set iteration order wins, and null comes back when there is no session,
	 * list or match.
	 */
	private ExternUser findMatchingExternUser(Session session, String externToken) {
		if (session != null && session.getExternUserList() != null) {
			for (ExternUser externUser : session.getExternUserList()) {
				if (StringUtils.equals(externUser.getToken(), externToken)) {
					return externUser;
				}
			}
		}
		return null;
	}

	@DocumentedType(value = "Holt eine Session aus der externen Bearbeitung zurück", publicapi = true)
	@RequestMapping(value = "/abort", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) // @formatter:off
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public JSONBasicResult zurueckholen(@NotEmpty @RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession, @NotEmpty @RequestParam("oldsessionid") SessionLoadable sessionLoadable, @RequestBody JSONClientInfo clientInfo, HttpServletRequest request) throws Exception { // @formatter:on

		Session session = sessionLoadable.getSession();

		if (session.getExternUserList() == null || session.getExternUserList().isEmpty()) {
			externMailService.sendMailAbort(session);
		}
		else {

			int activeOrderNumber = Integer.MAX_VALUE;

			for (ExternUser externUser : session.getExternUserList()) {
				if (externUser.getVorgangfertig() != null && externUser.getVorgangfertig()) {
					continue;
				}
				if (externUser.getOrderNumber() != null && externUser.getOrderNumber() < activeOrderNumber) {
					activeOrderNumber = externUser.getOrderNumber();
				}
			}

			// For each user passing these checks, its recipient is set as the extern mail target
			// before that user's abort mail, and its spring session id is cleared.
			for (ExternUser externUser : session.getExternUserList()) {
				if (externUser.getSendEmails() != null && externUser.getSendEmails() && (externUser.getVorgangfertig() == null || externUser.getVorgangfertig()) && (externUser.getOrderNumber() == null || externUser.getOrderNumber() == activeOrderNumber)) {
					session.getMaildata().setEmpfaengerExtern(externUser.getRecipient());
					externMailService.sendMailAbort(session);
					externUser.setSpringSessionID("");
				}
			}
		}
		// In every case the session leaves extern state, stored extern mails are cleaned and
		// mobiles are unpaired before the save.
		setExtern(session, false);
		cleanExternMails(session);
		pairingStore.unpairTemporaryMobiles(sessionLoadable.getSessionid());
		baseservice.getSessionAccessor().saveSession(sessionLoadable.getSessionid());
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("ok");
		return ret;
	}

	/**
	 * Touches the session before changing the extern flag.
	 */
	protected void setExtern(Session session, boolean extern) throws SessionNotFoundException {
		session.touch(false);
		session.setExtern(extern);
	}

	/**
	 * Stored extern mails exist per recipient only in multi-user sessions, so only those are
	 * deleted; the touch happens either way.
	 */
	protected void cleanExternMails(Session session) throws SessionNotFoundException {
		if (session.isMultipleUsers()) {
			externMailService.getCreator().deleteExternMails(session.getId());
		}
		session.touch(false);

	}

	/**
	 * Every exception thrown by these endpoints is written to the response by the base service's
	 * handler.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
		baseservice.handleExceptions(request, response, exp);
	}

	public void setMailTemplate(MailTemplate mailTemplate) {
		this.mailTemplate = mailTemplate;
	}

	public MailTemplate getMailTemplate() {
		return mailTemplate;
	}

	public void setDozerBeanMapper(DozerBeanMapper dozerBeanMapper) {
		this.dozerBeanMapper = dozerBeanMapper;
	}

	public DozerBeanMapper getDozerBeanMapper() {
		return dozerBeanMapper;
	}
}
