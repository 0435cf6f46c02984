package de.is2.sign.controller;

import de.is2.LicenseHandler;
import de.is2.inSignDirektAPI;
import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.security.InSignUserServiceStart;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.start.template.SessionTemplateInSignService;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

/**
 * This class defines the API that inSign exposes such that an external plugin in a desktop program can use inSign. The plugin API is REST-based.
 */
@Controller
public class PluginAPI {

	@Autowired
	private inSignDirektAPI api;

	@Autowired
	private SessionTemplateInSignService sessionTemplateInSignService;

	@Autowired
	private InSignUserServiceStart userServiceStart;

	@Autowired
	private LicenseHandler licenseHandler;

	@Autowired
	private InSignViewController inSignViewController;

	@RequestMapping(value = "/pluginapi", consumes = { "multipart/form-data" })
	@Secured({ "ROLE_INSIGN_USER" })
	@ResponseBody
	public String pluginapi(HttpServletRequest request, // adds inSign support for desktop programs
			HttpServletResponse response,
			@RequestParam("name") String name, // The displayname of the session (might be used as filename for the signed document)
			@RequestParam(value = "template", required = false, defaultValue = "false") boolean template, // Signals whether the input document should be stored as a template (in that case, this is
			// treated as a one-time forcing of a template with that name)
			@RequestParam(value = "ssotoken", required = false) String ssotoken, // If supplied, then the SSO token is appended to the URL returned by this method
			MultipartFile file // The document to be stored as the body of this POST-request
	) throws Exception {

		// is the functionality licensed?
		if (false == licenseHandler.isFeatureLicensed("module_pluginapi")) {
			// An unlicensed feature answers 404, so the endpoint looks absent rather than
			// forbidden.
			response.sendError(HttpStatus.NOT_FOUND.value());
			return null;
		}

		// When the part is not bound to the parameter, the first uploaded file of the multipart
		// request is taken instead, whatever its field name. A request with no file part makes
		// next() throw, and a null file fails at getInputStream below.
		if (null == file && request instanceof DefaultMultipartHttpServletRequest) {
			DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
			file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
		}
		// call helper method createSession to create the session
		String url = createSession(name, template, file.getInputStream());

		// The token is appended with "&", so this relies on the start URL already carrying a query
		// string.
		return url + (StringUtils.isNotBlank(ssotoken) ? ("&ssotoken=" + ssotoken) : "");
	}

	/* since this is an rest api, perhaps we should add some info when accessing this without Ticket or with wrong Ticket */
	@GetMapping(value = ("/pluginapi/authenticated"))
	@Secured({ "ROLE_INSIGN_USER" })
	public ResponseEntity<Void> authenticated(HttpServletResponse response) {
		return ResponseEntity.status(HttpStatus.OK).build();
	}

	private String createSession(String name, boolean template, InputStream file) throws IOException, Exception {

		InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration(); // default config is used
		// With template set, the user's template-creation session configuration replaces the
		// default one before the common fields below are written over it.
		if (template) {
			configData.setConfigureSession(
					sessionTemplateInSignService.createSessionConfigurationForTemplateCreation(userServiceStart.getNameOfCurrentUser(), null));
		}
		JSONConfigureSession input = configData.getConfigureSession();

		input.setDisplayname(name); // we set the Displayname started from the plugin, format like filename="xyz", but without quotes

		input.setCallbackURL("/start");
		input.setMandantenId("pluginapi");

		// Set from the template parameter given by the caller.
		input.setTemplate(template);

		// add document to empty config
		JSONConfigureDocument doc = InSignConfigurationBuilder.addDokument(configData, "docid1", file);

		// set special document properties...
		doc.setDisplayname(name);
		// The document may be edited as a form and deleted by the user inside the session.
		doc.setAllowFormEditing(true);
		doc.setMaybedeletedbyuser(true);

		// call API
		String sessionid = api.createSession(configData);
		// The returned start URL is what the desktop plugin opens; createSession must run first to
		// get the session id.
		return api.createStartURL(sessionid).toString();
	}

	/**
	 * Generiert ein one-time-token fuer den aktuellen user mit der id des benutzers und einer session id.
	 *
	 * @param session
	 *            Hat auf angemeldeten Benutzern keinen Einfluss, in jedem Fall muss ein Benutzer eingeloggt sein. Wenn SSO-token angegeben ist, wird der Benutzer dort geloggt! Ansonsten erfolgt
	 *            Platzhalterloggung.
	 */
	@RequestMapping(value = "/pluginapi/maketoken")
	@ResponseBody
	public String createToken(@RequestParam(value = "sessionid", required = false) Session session, HttpServletResponse response) throws Exception {
		// Token creation is delegated unchanged; unlike the other endpoints here no role is
		// required on this method itself.
		return inSignViewController.createToken(session, response);
	}
}
