/*
 * Serves the demo start area: it sends users to a landing page picked by role, renders the demo
 * list and the page shown after a session, and creates signing sessions. The /start, / and
 * /start/changePW redirects all end in index, which chooses a target by role group and carries the
 * password-change flag as a query parameter that demos reads back. Sessions are created in one of
 * two ways. newDemoSession builds a named session through DemoSessionFactory and lets it start
 * itself. newVarDemoSession fills the JSONConfigureSession held inside an InSignConfigurationData
 * from form options, hands it to api.createSession and redirects to the new session id.
 */
package de.is2.sign.controller;

import de.is2.inSignDirektAPI;
import de.is2.insign.javapi.InSignAdapterException;
import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.demo.demosessions.is2.DemoSession0Konfigurierbar;
import de.is2.sign.security.AccessDeniedException;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.DemoSessionFactory;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONDeliveryConfig;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class AufruferDemoViewController {

	@Autowired
	private DemoSessionFactory demoSessionFactory;

	@Autowired
	private inSignDirektAPI api;

	@Autowired
	private SecurityInfo securityInfo;

	/**
	 * Time zone ID used only to format the date in the fallback display name. TimeZone.getTimeZone
	 * returns GMT for an unknown ID.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;

	/**
	 * Defaults to "none" when the property is missing, which isQESEnabled treats the same as a
	 * blank value.
	 */
	@Value("${qes.provider:none}")
	private String qesProvider;

	@Value("${cookie.hinweis.aktiv}")
	private String cookieAktiv;
	@Value("${cookie.link.datenschutz}")
	private String cookieLink;

	/**
	 * The role checks run in order, so a user in both the IS2 and the Interessent group lands on
	 * /start/demos.
	 */
	@RequestMapping(value = { "/start" }, method = RequestMethod.GET)
	@Secured("ROLE_INSIGN_USER")
	public RedirectView index(ModelMap model, HttpServletRequest request) {

		String changepw = "";
		// The flag is only present when changePW put it there. BooleanUtils.isTrue treats an
		// absent (null) attribute as false.
		if (BooleanUtils.isTrue((Boolean)model.get("changePW"))) {
			changepw = "?changepw=true";
		}
		// RedirectView by default appends model attributes as query parameters. Clearing the model
		// stops "changePW" from being added a second time next to the explicit "?changepw=true".
		model.clear();
		if (securityInfo.isUserinRole("ROLE_INSIGN_GROUP_IS2")) {
			// The second argument makes the path relative to the servlet context, so the context
			// path is put in front of it.
			return new RedirectView("/start/demos" + changepw, true);
		} else if (securityInfo.isUserinRole("ROLE_INSIGN_GROUP_INTERESSENT")) {
			// interessent hat eigene
			return new RedirectView("/start/praxisShowcase" + changepw, true);
		} else {
			return new RedirectView("/start/gallery" + changepw, true);
		}
	}

	@RequestMapping(value = { "/" }, method = RequestMethod.GET)
	public RedirectView rootindex(ModelMap model, HttpServletRequest request) {
		return new RedirectView("/start", true);
	}

	@RequestMapping(value = { "/start/demos" }, method = RequestMethod.GET)
	@Secured("ROLE_INSIGN_GROUP_IS2")
	public String demos(ModelMap model, @RequestParam(defaultValue = "false", value = "changepw", required = false) boolean changepw) {
		model.addAttribute("changePW", changepw);

		model.addAttribute("securityInfo", securityInfo);
		// addDocument reads the same name array by index, so position i here matches the form
		// field docCBi sent to /start/newvarsession.
		model.addAttribute("docNames", DemoSession0Konfigurierbar.getDocName());
		model.addAttribute("isQES", isQESEnabled());
		model.addAttribute("demos", demoSessionFactory.getAvailable(DemoSession.Views.DEMOS));
		// A relative callback like this one is later made absolute by newDemoSession, which puts
		// api.getUserURL() in front of it.
		model.addAttribute("callbackURL", "/start/demos"); // TODO von request
		// lesen
		model.addAttribute("page", "demos");
		
		model.addAttribute("cookieaktiv", cookieAktiv);
		model.addAttribute("cookielink", cookieLink);
		
		return "start/demos";
	}

	/**
	 * Examples: "none" gives false, "" or whitespace gives false, and any other value gives true.
	 */
	private boolean isQESEnabled() {
		if (StringUtils.isNotBlank(qesProvider) && !qesProvider.equals("none")) {
			return true;
		}
		return false;
	}

	/**
	 * Either of the two admin roles is enough.
	 */
	private boolean isCurrentUserAdmin() {
		return securityInfo.isUserinRole("ROLE_INSIGN_ADMIN") || securityInfo.isUserinRole("ROLE_INSIGN_USERADMIN");
	}

	@RequestMapping(value = { "/start/demos/return" }, method = RequestMethod.GET)
	@Secured("ROLE_INSIGN_GROUP_IS2")
	public String returnmethod(ModelMap model, HttpServletRequest request) throws Exception {
		model.addAttribute("isrole", isCurrentUserAdmin());
		model.addAttribute("demos", demoSessionFactory.getAvailable(DemoSession.Views.DEMOS));
		model.addAttribute("securityInfo", securityInfo);
		
		model.addAttribute("cookieaktiv", cookieAktiv);
		model.addAttribute("cookielink", cookieLink);
		
		// Status and document list are both looked up from the incoming request, and both are
		// handed to the "start/return" view.
		JSONSessionStatusResult getstatus = api.getstatus(request);
		JSONSessionData doclist = api.getDocList(request);

		model.put("doclist", doclist);
		model.put("status", getstatus);
		return "start/return";
	}

	/**
	 * Copies the whole source stream into the destination through NIO channels using one 16 KiB
	 * direct buffer. Both streams are closed at the end.
	 */
	public static void copy ( final InputStream src, final OutputStream dest ) throws IOException {
		final ReadableByteChannel inputChannel = Channels.newChannel( src );
		try {
		    final WritableByteChannel outputChannel = Channels.newChannel( dest );
		    try {
		        final ByteBuffer buffer = ByteBuffer.allocateDirect( 16 * 1024 );
		        // read returns -1 only at end of stream. write may leave bytes in the buffer, and
		        // compact moves those to the front so they go out on the next pass and are not
		        // overwritten.
		        while (inputChannel.read( buffer ) != -1) {
		            buffer.flip();
		            outputChannel.write( buffer );
		            buffer.compact();
		        }
		        // After end of stream, bytes left over from partial writes are flipped and drained
		        // until none remain.
		        buffer.flip();
		        while (buffer.hasRemaining()) {
		            outputChannel.write( buffer );
		        }
		    } finally {
		        // Closes in finally, so the channel is closed even when a read or write throws.
		        // Closing a channel from Channels.newChannel also closes the stream it wraps.
		        if (Collections.singletonList( outputChannel ).get( 0 ) != null) {
		        	outputChannel.close();
		        }
		    }
		} finally {
		    if (Collections.singletonList( inputChannel ).get( 0 ) != null) {
		        inputChannel.close();
		    }
		}
	}
	
	@Secured("ROLE_INSIGN_GROUP_IS2")
	@RequestMapping(value = {"/start/demos/get/file"}, method = RequestMethod.GET, produces="application/pdf")
	public void getFile(@RequestParam("id") String id, HttpServletResponse response) throws FileNotFoundException, IOException	 {
		// TODO: wo sind die PDFs abgelegt?
	}
	
	@DocumentedType("Eine inSign-Session in einem iFrame öffnen")
	@RequestMapping(value = { "/start/embedded" }, method = RequestMethod.GET, produces = "text/html")
	@Secured("ROLE_INSIGN_GROUP_IS2")
	public String newDemoSession(
			@NotEmpty @RequestParam(value = "urlToInSignSession") String urlToInSignSession, 
			ModelMap model) {
		// Rejects any URL whose scheme is not http or https, such as "javascript:…", by throwing
		// IllegalArgumentException before the value reaches the model.
		if (!isHttpOrRelativeUrl(urlToInSignSession)) {
			throw new IllegalArgumentException("urlToInSignSession");
		}
		model.put("urlToInSignSession", urlToInSignSession);
		return "start/insign-embedded";
	}

	private static boolean isHttpOrRelativeUrl(String url) {
		try {
			String scheme = new URI(url).getScheme();
			return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		} catch (URISyntaxException e) {
			return false;
		}
	}
	

	/**
	 * Erzeugt eine neue Session, vom name
	 * 
	 * @param name
	 * @throws Exception
	 */
	@DocumentedType("Neue Demosession erzeugen und starten (redirect)")
	@RequestMapping(value = { "/start/newsession" }, method = RequestMethod.GET, produces = "text/html")
	@Secured("ROLE_INSIGN_USER")
	public RedirectView newDemoSession(
			@NotEmpty @RequestParam(value = "name") String name,
			@RequestParam(value = "callbackURL") String callbackURL,
			@RequestParam(value = "serverSideCallback", required = false) String serverSideCallback,
			ModelMap model,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Log.jlog.info("Erzeuge neue Demo Session '" + name + "'");

		try {

			// The factory builds the session from its name alone. Whether the user may start it is
			// checked afterwards against the session's own security groups.
			DemoSession demoSession = demoSessionFactory.createDemoSession(name);

			// One matching group is enough. A session with an empty group list denies every user.
			boolean ok = false;
			for (String grp : demoSession.getSecurityGroups()) {
				if (securityInfo.isUserinRole(grp)) {
					ok = true;
					break;
				}
			}

			if (!ok) {
				throw new AccessDeniedException();
			}

			// Only callbacks starting with "/" are changed. For example, "/start/demos" becomes
			// getUserURL() + "/start/demos". Absolute or blank values pass through unchanged.
			if (StringUtils.isNotBlank(callbackURL) && callbackURL.startsWith("/")) {
				callbackURL = api.getUserURL() + (callbackURL);
			}

			RedirectView view;
			// The two-argument start is used only when a server-side callback was supplied.
			if (serverSideCallback != null) {
				view = demoSession.start(callbackURL, serverSideCallback);
			} else {
				view = demoSession.start(callbackURL);
			}

			// If the session returns no view, the user is sent back to /start/.
			if (view != null) {
				return view;
			}
			return new RedirectView("/start/", true);
		} catch (Exception e) {
			Log.jlog.error("Fehler bei der Session-Erzeugung!", e);
			throw new Exception("Fehler bei der Session Erzeugung", e);
		}
	}

	/**
	 * Erzeugt eine neue, aus den gewaehlten Optionen konfigurierte Session
	 * 
	 * @throws Exception
	 */
	@DocumentedType("Neue variable Demosession erzeugen und starten (redirect)")
	@RequestMapping(value = { "/start/newvarsession" }, method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
	@Secured("ROLE_INSIGN_GROUP_IS2")
	public RedirectView newVarDemoSession(
			@RequestParam(value = "docCB0", defaultValue="false") Boolean docCB0,
			@RequestParam(value = "docCB1", defaultValue="false") Boolean docCB1,
			@RequestParam(value = "docCB2", defaultValue="false") Boolean docCB2,
			@RequestParam(value = "docCB3", defaultValue="false") Boolean docCB3,
			@RequestParam(value = "docCB4", defaultValue="false") Boolean docCB4,
			@RequestParam(value = "docCB5", defaultValue="false") Boolean docCB5,
			@RequestParam(value = "docCB6", defaultValue="false") Boolean docCB6,
			@RequestParam(value = "docCB7", defaultValue="false") Boolean docCB7,
			@RequestParam(value = "docCB8", defaultValue="false") Boolean docCB8,
			@RequestParam(value = "beratungBU", defaultValue="false") Boolean beratungBU,
			@RequestParam(value = "smsCB", required = false) Boolean smsCB,
			@RequestParam(value = "approvalNeededCB", required = false) Boolean approvalNeededCB,
			@RequestParam(value = "handoutCB", required = false) Boolean handoutCB,
			@RequestParam(value = "pdfEditorCB", required = false) Boolean pdfEditorCB,
			@RequestParam(value = "docEmailDownloadCB", required = false) Boolean docEmailDownloadCB,
			@RequestParam(value = "docBestaetigungspflichtCB", required = false) Boolean docBestaetigungspflichtCB,
			@RequestParam(value = "docBestaetigungsLinkModeCB", required = false) Boolean docBestaetigungsLinkModeCB,
			@RequestParam(value = "pdfBioData", required = false) Boolean pdfBioData,
			@RequestParam(value = "oldVersion", required = false) Boolean oldVersion,
			@RequestParam(value = "signOnNextSignature", required = false) Boolean signOnNextSignature,
			@RequestParam(value = "checkUploadEnabled", required = false) Boolean checkUploadEnabled,
			@RequestParam(value = "version", required = false) String version,
			@RequestParam(value = "controllerProdPW", required = false) String controllerProdPW,
			@RequestParam(value = "insignProdUrl", required = false) String insignUrl,
			@RequestParam(value = "checkGWGModus", required = false) Boolean checkGWGModus,
			@RequestParam(value = "checkDatenschutz", required = false) Boolean checkDatenschutz,
			@RequestParam(value = "checkDualscreenModus", required = false) Boolean checkDualscreenModus,
			@RequestParam(value = "clientidDualscreenModus", required = false) String clientidDualscreenModus,
			@RequestParam(value = "newCallback", required = false) String newCallback,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Log.jlog.info("Erzeuge neue Demo Session ''");

		try {

			InSignConfigurationData configData = null;
			// input is the configuration object inside configData. It is edited in place, so every
			// change below is seen by api.createSession(configData).
			configData = InSignConfigurationBuilder.createSessionConfiguration();
			JSONConfigureSession input = configData.getConfigureSession();
			JSONDeliveryConfig delivery = new JSONDeliveryConfig();
			// Checked options become true, and unchecked or missing ones become null rather than
			// false, so the option stays unset.
			delivery.setDocumentEmailDownload(docEmailDownloadCB != null && docEmailDownloadCB ? true : null);
			input.setDeliveryConfig(delivery);
			// Passed as received, so it can be true, false or null.
			input.setSmsVersandEnabled(smsCB);
			input.setAushaendigenPflicht(handoutCB != null && handoutCB ? true : null);
			input.setEmbedBiometricData(pdfBioData != null && pdfBioData ? true : null);
			input.setAushaendigenBestaetigungspflicht(BooleanUtils.isTrue(docBestaetigungspflichtCB) ? true : null);
			input.setUploadEnabled(BooleanUtils.isTrue(checkUploadEnabled) ? true : null);
			// This mode is always set: "LINK" when the box is checked, "DOWNLOAD" otherwise,
			// including when the parameter is absent.
			input.setAushaendigenBestaetigenModus(BooleanUtils.isTrue(docBestaetigungsLinkModeCB) ? "LINK" : "DOWNLOAD");
			input.setGwgModus(checkGWGModus);		
			// The client ID is set only when the dual-screen flag is true and an ID was actually
			// given.
			if (BooleanUtils.isTrue(checkDualscreenModus) && StringUtils.isNotBlank(clientidDualscreenModus)) {
				input.setDualscreenClientId(clientidDualscreenModus);
			}
			input.setGdprPopupActive(BooleanUtils.isTrue(checkDatenschutz) ? true : null);

			ArrayList<JSONConfigureDocument> docs = new ArrayList<JSONConfigureDocument>();

			// The map is always attached to the session, even when it stays empty.
			HashMap<String, Object> guiProperties = new HashMap<>();
			if (signOnNextSignature != null && signOnNextSignature) {
				guiProperties.put("gui.onnextopentosign","true");
			}
			
			if (approvalNeededCB != null && approvalNeededCB) {
				guiProperties.put("guiFertigbuttonSkipModalDialog", "false");
			}
			input.setGuiProperties(guiProperties);

			// The docCB flags default to false, so unboxing cannot meet null here. Documents are
			// added in index order 0 to 8, and the BU documents are appended last.
			if (docCB0) {
				addDocument(docs, 0);
			}
			if (docCB1) {
				addDocument(docs, 1);
			}
			if (docCB2) {
				addDocument(docs, 2);
			}
			if (docCB3) {
				addDocument(docs, 3);
			}
			if (docCB4) {
				addDocument(docs, 4);
			}
			if (docCB5) {
				addDocument(docs, 5);
			}
			if (docCB6) {
				addDocument(docs, 6);
			}
			if (docCB7) {
				addDocument(docs, 7);
			}
			if (docCB8) {
				addDocument(docs, 8);
			}
			if (beratungBU) {
				docs.addAll(DemoSession0Konfigurierbar.getBeratungBU());
			}

			input.setDocuments(docs);

			// The session takes the display name of the first selected document. With no
			// documents, the name becomes "Vorgang dd.MM.yyyy" in the adviser's time zone, upload
			// is forced on (overriding the earlier setting), and newCallback is applied.
			if (docs.size() > 0) {
				input.setDisplayname(docs.get(0).getDisplayname());
			} else {
				// A new formatter is made per request because SimpleDateFormat is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				sdf.setTimeZone(TimeZone.getTimeZone(beraterTimezone));

				input.setDisplayname("Vorgang " + sdf.format(new Date()));
				input.setUploadEnabled(true);
				
				if (newCallback != null) {
					input.setCallbackURL(newCallback);
					input.setCallbackURLForAbschliessen(newCallback);
				}
			}

			new DemoSession0Konfigurierbar(input);

			// createSession returns the new session ID. If it returns null, the user is sent back
			// to /start/.
			String sessionid = api.createSession(configData);

			if (sessionid != null) {
				// The URL is passed as context-relative, so the servlet context path is put in
				// front of getUserURL().
				return new RedirectView(api.getUserURL() + "/index?sessionid=" + sessionid, true);
			}
			return new RedirectView("/start/", true);

		} catch (Exception e) {
			// Unlike newDemoSession, the original exception is rethrown without wrapping.
			Log.jlog.error("Fehler bei der Session-Erzeugung!", e);
			throw e;
		}
	}

	/**
	 * Builds one document from the parallel arrays at the same index, using the display name as
	 * the ID as well. An index past any array's length throws ArrayIndexOutOfBoundsException. The
	 * callers pass only 0 to 8.
	 */
	private void addDocument(ArrayList<JSONConfigureDocument> docs, int index) {
		JSONConfigureDocument doc = new JSONConfigureDocument();
		doc.setDisplayname(DemoSession0Konfigurierbar.getDocName()[index]);
		doc.setMustberead(DemoSession0Konfigurierbar.getMustberead()[index]);
		doc.setMustbesigned(DemoSession0Konfigurierbar.getMustbesigned()[index]);
		doc.setAdditionalInfo(DemoSession0Konfigurierbar.getDoc()[index]);
		doc.setAllowFormEditing(DemoSession0Konfigurierbar.getAllowFormEditing()[index]);
		doc.setId(DemoSession0Konfigurierbar.getDocName()[index]);
		docs.add(doc);
	}

	@DocumentedType("Ändert den Benutzer einer Session")
	@ResponseBody
	@RequestMapping(value = { "/start/changeOwner" }, method = { RequestMethod.POST, RequestMethod.GET }, produces = "application/json")
	@Secured("ROLE_INSIGN_GROUP_IS2")
	public JSONBasicResult changeOwner(
				@RequestParam(value = "version", required = false) String version, 
				@RequestParam(value = "sessionid", required=false) String sessionid, 
				@RequestParam(value = "userid", required=false) String userid, 
				HttpServletRequest request) throws KeyManagementException, NoSuchAlgorithmException, InSignAdapterException {
		
		// Session and user IDs are passed through as received, including null when the parameters
		// are missing.
		return api.changeOwner(sessionid, userid);
	}
	
	/**
	 * Sets the flag and calls index directly. index reads the flag, clears the model and forwards
	 * it as "?changepw=true" to the chosen landing page.
	 */
	@RequestMapping(value = { "/start/changePW" }, method = RequestMethod.GET)
	public RedirectView changePW(ModelMap model, HttpServletRequest request) throws Exception {
		model.addAttribute("changePW", true);
		return index(model, request);
	}

	public String getQesProvider() {
		return qesProvider;
	}
	
	
}
