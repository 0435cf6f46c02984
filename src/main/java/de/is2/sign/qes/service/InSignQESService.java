/*
 * Exposes HTTP endpoints under /qes that run a qualified electronic signature or video
 * identification for a signing session through the configured QESEngine, and that take the
 * provider's result callback. The QES state of each session lives in a QESDataContainer, which is
 * loaded and saved through QESAccessor. Create marks the container as in progress, abort clears
 * that flag, and the callback records success or failure. The callback finds the session by the
 * transaction number in the posted JSON. Holding the session's semaphore, it then finishes or
 * aborts the session and saves the container. If qes.complete.onfinish is set, finishing or
 * aborting also fires the server-side callback with the parsed result.
 */
package de.is2.sign.qes.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.extern.ExternMailService;
import de.is2.sign.features.RequiresLicense;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.qes.QESEngine;
import de.is2.sign.qes.impl.IQESCreateResponse;
import de.is2.sign.qes.impl.QESProviderResolver;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignMailConfigImmutable;
import de.is2.sign.service.InSignMailService;
import de.is2.sign.service.Log;
import de.is2.sign.service.ValidationException;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.QESAccessor;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.nonpersist.QESDataContainer;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONGenericResult;
import de.is2.sign.service.rest.json.JSONQESResult;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.sms.SmsSendingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/qes")
@RequiresLicense("module_qes")
public class InSignQESService {

	@Autowired
	private SessionAccessor sessionAccessor;

	@Autowired
	private QESEngine qesengine;

	@Autowired
	protected InSignBaseService inSignBaseService;

	@Autowired
	private InSignMailService mailService;

	@Autowired
	private ExternMailService externMailService;

	@Autowired
	private InSignMailConfigImmutable inSignMailConfigImmutable;

	@Autowired
	private ServerSideCallback serverSideCallback;

	/**
	 * Defaults to true. When true, createIdentity emails the start link to the address in the
	 * container instead of returning it in the result message.
	 */
	@Value("${qes.async:true}")
	private Boolean qesAsync;

	/**
	 * Has no default, so the qes.provider property must resolve to a Provider constant. Its name
	 * is stamped onto every container passed through /set/data and /get/data.
	 */
	@Value("${qes.provider}")
	private QESProviderResolver.Provider provider;

	/**
	 * Defaults to false. It gates the server-side callback in both callback outcomes, and the
	 * accounting event and completion flag on success.
	 */
	@Value("${qes.complete.onfinish:false}")
	private Boolean completeOnFinish;

	@DocumentedType("TODO")
	@RequestMapping(value = "/create", method =
	{ RequestMethod.GET, RequestMethod.POST })
	@Secured("CONTENT_OWNER")
	@ResponseBody
	public JSONBasicResult createIdentity(@NotEmpty @RequestParam("sessionid") Session session, ModelMap model, HttpServletRequest request,
			HttpServletResponse response)
			throws SmsSendingException, ZipException, IOException, ValidationException, SignEngineException, MessagingException {

		JSONSendDocuments sendDocuments = new JSONSendDocuments();
		JSONBasicResult result = createBasicResult();
		validateEngine();

		// The response message does double duty: on failure it is the error text returned to the
		// client, and on success it is the start link used below.
		IQESCreateResponse createResponse = getQesengine().startQES(session);
		if (!createResponse.isSuccess()) {
			result.setError(1);
			result.setMessage(createResponse.getMessage());
			return result;
		}
		String qesStartLink = createResponse.getMessage();
		QESDataContainer qesContainer = QESAccessor.loadContainer(session);

		// Async mode sends the link by mail and answers with the marker text "qesAsync"; sync mode
		// hands the link straight to the caller.
		if (qesAsync) {
			result.setMessage("qesAsync");

			sendDocuments.setRecipient(qesContainer.getEmail());
			sendDocuments.setQesMailType("qesstart");
			sendDocuments.setSendFertig(false);
			sendDocuments.setSendMustberead(false);
			sendDocuments.setQesStartLink(qesStartLink);
			sendDocuments.setSubject("Qualifizierte elektronische Unterschrift");

			// The mail is driven by the qesstart type and the link; the completion and
			// must-be-read flags are off, so only the start notice goes out.
			mailService.sendAllDocuments(session, sendDocuments, inSignMailConfigImmutable, request);
		} else {
			result.setMessage(qesStartLink);
		}

		// Marks the session as handed out as soon as the QES has started, before any provider
		// result arrives.
		session.setSessionAusgehaendigtOriginal(true);

		// inQes stays true until abort, or a callback outcome handled by abortBearbeitung or
		// finishBearbeitung, sets it false.
		qesContainer.setInQes(true);
		session.getQesdata().save(qesContainer);

		if (!createResponse.isSuccess()) {
			result.setError(1);
		}

		// Persists the session changes made above, including the handed-out flag, by id.
		getSessionAccessor().saveSession(session.getId());

		return result;
	}

	@DocumentedType("TODO")
	@RequestMapping(value = "/delete", method =
	{ RequestMethod.GET, RequestMethod.POST })
	@Secured("CONTENT_OWNER")
	@ResponseBody
	public JSONBasicResult deleteIdentity(@NotEmpty @RequestParam("sessionid") Session session, ModelMap model,
			HttpServletRequest request, HttpServletResponse response) {
		validateEngine();
		getQesengine().deleteIdentity(session);
		return null;
	}

	@DocumentedType("TODO")
	@RequestMapping(value = "/identify", method = RequestMethod.POST)
	@Secured("CONTENT_OWNER")
	@ResponseBody
	public JSONBasicResult identify(@NotEmpty @RequestParam("sessionid") Session session, ModelMap model, HttpServletRequest request,
			HttpServletResponse response) {
		validateEngine();
		getQesengine().identify(session);
		return null;
	}

	@DocumentedType("TODO")
	@RequestMapping(value = "/result", method =
	{ RequestMethod.GET })
	@Secured("CONTENT_OWNER")
	@ResponseBody
	public JSONGenericResult getResult(@NotEmpty @RequestParam("sessionid") Session session) {

		// Reports the stored outcome of the last QES run rather than asking the provider.
		JSONGenericResult result = new JSONGenericResult();
		QESDataContainer data = QESAccessor.loadContainer(session);

		if (data == null) {
			result.setError(1);
			result.setMessage("QESDataContainer is null!");

			return result;
		}

		// Success is tri-state. Null (no result yet) and false both give error 1, and only true
		// gives 0, so a QES that is still running reads as an error.
		result.setError(data.getSuccess() != null ? (data.getSuccess() ? 0 : 1) : 1);
		result.setMessage(StringUtils.isNotBlank(data.getMessage()) ? data.getMessage() : "no message");

		return result;
	}

	@DocumentedType("Beendet den QES-Status eines Vorgangs")
	@RequestMapping(value = "/abort", method =
	{ RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes =
	{ MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces =
	{ MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult abort(
			@NotEmpty @RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@NotEmpty @RequestParam(value = "oldsessionid") SessionLoadable sessionLoadable,
			@RequestBody JSONClientInfo clientInfo, HttpServletRequest request) throws Exception {
		// The session to abort is resolved from oldsessionid.
		Session session = sessionLoadable.getSession();

		// result erzeugen
		JSONGenericResult result = new JSONGenericResult();
		// The presence of QESData is checked first. The container is then loaded and saved again
		// with only inQes switched off, so the success and message fields keep their values.
		QESData data = session.getQesdata();
		if (data == null) {
			result.setError(1);
			result.setMessage("QESData is null!");

			return result;
		} else {
			QESDataContainer dataContainer = QESAccessor.loadContainer(session);
			dataContainer.setInQes(false);
			QESAccessor.saveContainer(session, dataContainer);

			result.setError(0);
			result.setMessage("aborted");
		}

		getSessionAccessor().saveSession(session.getId());

		return result;
	}

	@RequestMapping(value = "/set/data", method =
	{ RequestMethod.GET, RequestMethod.POST }, consumes =
	{ MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces =
	{ MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult updateQESData(@RequestParam(value = "sessionid") Session session,
			@RequestBody QESDataContainer container) {
		JSONBasicResult ret = new JSONBasicResult();
		// Whatever provider the client sent is overwritten with the configured one before saving.
		container.setProvider(provider.name());
		QESAccessor.saveContainer(session, container);
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@RequestMapping(value = "/get/data", method =
	{ RequestMethod.GET, RequestMethod.POST }, consumes =
	{ MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces =
	{ MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public QESDataContainer getQESData(@RequestParam(value = "sessionid") SessionLoadable sessionLoadable) {
		QESDataContainer container = QESAccessor.loadContainer(sessionLoadable.getSession());
		// The configured provider is set on the returned object only; it is not saved back here.
		container.setProvider(provider.name());
		return container;
	}

	@DocumentedType("TODO Das ist im Moment ein generischer Endpoint, der alles schluckt. Wäre wahrscheinlich sinnvoller je nach Impl einen eigenen zu definieren.")
	@RequestMapping(value = "/callback", method =
	{ RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<String> callback(ModelMap model, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The reader can be consumed only once, so the body is read a single time and reused for
		// parsing and logging.
		String body = getBody(request); // todo secure?
		request.getHeader("origin");
		ObjectNode node = null;
		try {
			// Unparsable JSON or a root that is not an object is rethrown as a RuntimeException,
			// which handleExceptions then processes.
			node = (ObjectNode) new ObjectMapper().readTree(body);
		} catch (IOException | ClassCastException | NullPointerException e) {
			Log.jlog.error(e);

			throw new RuntimeException(e);
		}
		Log.jlog.debug("callback body: " + body);

		JSONQESResult jsonResult = new JSONQESResult();
		// findValue searches the whole tree and returns the first field of that name at any depth,
		// so the payload's nesting does not have to be fixed.
		JsonNode identNode = node.findValue("identificationprocess");
		JsonNode qesNode = node.findValue("esigning");

		jsonResult.setTan(getTextValue(identNode, "transactionnumber"));
		jsonResult.setIdentResult(getTextValue(identNode, "result"));
		jsonResult.setId(getTextValue(identNode, "id"));
		jsonResult.setTime(getTextValue(identNode, "identificationtime"));
		jsonResult.setReason(getTextValue(identNode, "reason"));
		jsonResult.setAgent(getTextValue(identNode, "agentname"));
		// The esigning block is optional; without it the QES result stays null and only the
		// identification data is used.
		jsonResult.setQesResult(qesNode != null ? getTextValue(qesNode, "result") : null);

		String tan = jsonResult.getTan();
		String result = jsonResult.getIdentResult();

		Log.jlog.debug("QES TAN: " + tan);
		if (StringUtils.isNotBlank(tan)) {
			// The TAN is passed as the only non-null argument to find the session that started
			// this QES.
			Session session = getInSignBaseService().getSessionAccessor().loadSession(null, null, tan);

			if (session == null) {
				throw new IllegalStateException("session could not be loaded, TAN: " + tan);
			}

			Log.jlog.debug("QES session found, TAN: " + tan);

			// The per-session semaphore keeps the load, modify and save of the container from
			// interleaving with other work on the same session id.
			synchronized (getInSignBaseService().getSemaphore(session.getId())) {
				QESDataContainer data = QESAccessor.loadContainer(session);
				// SUCCESS or SUCCESS_DATA_CHANGED downloads the signed documents and finishes.
				// FRAUD_SUSPICION_CONFIRMED, ABORTED or CANCELED aborts. Any other value leaves
				// the container untouched, though it is still saved.
				if (result.equals("SUCCESS") || result.equals("SUCCESS_DATA_CHANGED")) {
					getQesengine().downloadDocuments(session);
					finishBearbeitung(session, jsonResult, data, request);
				} else if (result.equals("FRAUD_SUSPICION_CONFIRMED") || result.equals("ABORTED") || result.equals("CANCELED")) {
					abortBearbeitung(session, jsonResult, data, request);
				}
				// The helpers only mutate the container in memory, so this single save covers both
				// outcomes.
				QESAccessor.saveContainer(session, data);
			}
		} else {
			throw new IllegalStateException("no TAN found: " + node);
		}

		// The provider always gets 200 with an empty body once a session was found, because the
		// helpers log and swallow their own exceptions.
		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Returns null for a missing node or field. asText turns non-text values into strings; for
	 * example, the number 42 becomes "42".
	 */
	private String getTextValue(JsonNode node, String field) {
		if (node == null) {
			return null;
		}

		JsonNode value = node.findValue(field);

		return value != null ? value.asText() : null;
	}

	/**
	 * Marks the container as failed and no longer in QES; the caller saves it afterwards.
	 */
	private void abortBearbeitung(Session session, JSONQESResult result, QESDataContainer data, HttpServletRequest request) {
		try {
			data.setSuccess(false);
			data.setInQes(false);
			data.setMessage("Identifizierung fehlgeschlagen");

			// isTrue treats a null flag as false, so an unset property skips the callback.
			if (BooleanUtils.isTrue(completeOnFinish)) {
				String serverSideCallBackURL = getInSignBaseService().getServerSideCallbackUrl(session, request);

				Log.jlog.debug("Call serverSideCallback: " + serverSideCallBackURL + " Status: " + ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);
				getServerSideCallback().doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN,
						getObjectMapper().writeValueAsString(result));
			}

			// The adviser is mailed with the abort template whether or not the server-side
			// callback ran.
			externMailService.mailFromKundeToBerater(session, MailTemplate.MailTemplates.TEMPLATE_EXTERN_ABBRECHEN_BERATER, new HashMap<>(), false,
					request);
		} catch (NoSuchAlgorithmException | MessagingException | IOException | ZipException | SignEngineException e) {
			Log.jlog.error(e);
		}
	}

	private void finishBearbeitung(Session session, JSONQESResult result, QESDataContainer data, HttpServletRequest request) {
		try {
			// TODO write result in session
			data.setSuccess(true);
			data.setInQes(false);

			// Only the two known types get a success message; for any other type the message is
			// left as it was.
			if (data.getType().equals(QESData.QES_TYPE_QES)) {
				data.setMessage("QES erfolgreich!");
			} else if (data.getType().equals(QESData.QES_TYPE_IDENT)) {
				data.setMessage("Video-Ident erfolgreich!");
			}

			if (BooleanUtils.isTrue(completeOnFinish)) {
				String serverSideCallBackURL = getInSignBaseService().getServerSideCallbackUrl(session, request);

				// Accounting
				getInSignBaseService().getAccountingAdapter().addFertigEvent(session);
				session.setSucessfullyCompleted(true);
				Log.jlog.debug("Session set StatusAushaendigenFertig");

				Log.jlog.debug("Call serverSideCallback: " + serverSideCallBackURL + " Status: " + ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);
				getServerSideCallback().doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN,
						getObjectMapper().writeValueAsString(result));

				// The initial configuration's user email becomes the CC for the completion mail
				// sent below.
				session.getMaildata().setEmpfaengerCCExtern(session.getInitalSessionConfiguration().getUserEmail());
			}

			// The external recipient is copied from the regular recipient so that
			// sendMailBearbeitungFertig addresses the same person.
			session.getMaildata().setEmpfaengerExtern(session.getMaildata().getEmpfaenger());
			externMailService.sendMailBearbeitungFertig(session, true, request);
		} catch (NoSuchAlgorithmException | SmsSendingException | MessagingException | IOException | ZipException | SignEngineException e) {
			Log.jlog.error(e);
		}
	}

	/**
	 * A new mapper is built on each call and is used here to serialize JSONQESResult for the
	 * server-side callback.
	 */
	private ObjectMapper getObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		return mapper;
	}

	@SuppressWarnings("unused")
	private String logRequest(HttpServletRequest request) throws IOException {
		// Headers, parameters and body are written at info level. Because getBody consumes the
		// reader, the body can't be read again afterwards.
		Enumeration<?> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			Object element = headerNames.nextElement();
			Log.jlog.info("Received QES callback Header: " + element + "=" + request.getHeader(element.toString()));
		}

		@SuppressWarnings("unchecked")
		Map<String, String[]> parameterMap = request.getParameterMap();
		Set<?> params = parameterMap.keySet();
		for (Object obj : params) {
			String param = (String) obj;
			String[] paramArr = parameterMap.get(param);
			Log.jlog.info("Received QES callback Param: " + param + "=" + StringUtils.join(paramArr, " ,"));
		}

		String body = getBody(request);
		Log.jlog.info("Received QES callback Body: " + body);

		return body;
	}

	/**
	 * Lines are joined without separators, so line breaks are dropped. A body of three lines "{",
	 * "\"a\":1" and "}" becomes "{\"a\":1}", which still parses because JSON treats newlines as
	 * whitespace.
	 */
	private String getBody(HttpServletRequest request) throws IOException {
		BufferedReader reader = new BufferedReader(request.getReader());
		String line, body = "";

		while ((line = reader.readLine()) != null) {
			body += line;
		}
		return body;
	}

	/**
	 * Checks if QES is available
	 */
	protected void validateEngine() {
		// Called before every engine operation in create, delete and identify. The exception
		// reaches handleExceptions, so nothing is started on an unconfigured provider.
		if (!getQesengine().isConfigured()) {
			throw new IllegalStateException("Provider for QES/Video-Ident is not configured!");
		}
	}

	/**
	 * Creates and configures a basic result object, e.g status = 0 (success)
	 *
	 * @return JSONBasicResult
	 */
	protected JSONBasicResult createBasicResult() {
		JSONBasicResult result = new JSONBasicResult();
		// Error 0 means success; callers switch it to 1 on failure.
		result.setError(0);

		return result;
	}

	/**
	 * Every exception thrown by a handler in this controller is routed to the base service, which
	 * writes the response.
	 */
	@ExceptionHandler(value = Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
		getInSignBaseService().handleExceptions(request, response, exp);
	}

	/**
	 * The handlers reach the accessor, engine, base service and callback through these getters.
	 */
	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}

	public QESEngine getQesengine() {
		return qesengine;
	}

	public InSignBaseService getInSignBaseService() {
		return inSignBaseService;
	}

	public InSignMailConfigImmutable getInSignMailConfigImmutable() {
		return inSignMailConfigImmutable;
	}

	public ServerSideCallback getServerSideCallback() {
		return serverSideCallback;
	}

	public Boolean getQesAsync() {
		return qesAsync;
	}

	public QESProviderResolver.Provider getProvider() {
		return provider;
	}

	public Boolean getCompleteOnFinish() {
		return completeOnFinish;
	}
}
