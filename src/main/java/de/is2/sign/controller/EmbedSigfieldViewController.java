/*
 * Creates a fixed demo signing session with two documents and renders pages that embed its
 * signature fields or signature pads. An index request builds the session configuration, gets a
 * session ID from api.createSession and redirects to the sibling "show" page. Each show page
 * passes the session ID and an inSign root URL to its view. That root is externConfig plus "/"
 * when configured, and otherwise the "demosessionURL" attribute of the HTTP session.
 */
package de.is2.sign.controller;

import de.is2.inSignDirektAPI;
import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Secured("ROLE_INSIGN_GROUP_IS2")
public class EmbedSigfieldViewController {

	@Autowired
	private inSignDirektAPI api;
	
	@Value("${extern.config.link}")
	private String externConfig;
	
	@RequestMapping(value={"/start/sigfield/index", "/start/sigpad/index"}, method = RequestMethod.GET)
	public String embedsigfield(ModelMap model, HttpServletRequest request) throws Exception {
		String sessionid = startSession(request);
		// "show" is resolved relative to the current path, so /start/sigfield/index goes to
		// /start/sigfield/show and /start/sigpad/index goes to /start/sigpad/show.
		return "redirect:show?sessionid=" + sessionid;
		
	}

	private String startSession(HttpServletRequest request) throws Exception {
		InSignConfigurationData configData;
		configData = InSignConfigurationBuilder.createSessionConfiguration();
		JSONConfigureSession cfg = configData.getConfigureSession();	
		// Upload, mandatory handout, external and offline modes are all switched off for this
		// demo.
		cfg.setUploadEnabled(false);
		cfg.setAushaendigenPflicht(false);
		cfg.setExternEnabled(false);
		cfg.setOfflineEnabled(false);

		cfg.setDisplayname("Beispielhafter Vorgang mit einem Dokument");

		JSONConfigureDocument dok = new JSONConfigureDocument();
		dok.setMustbesigned(true);
		dok.setDisplayname("Beispielhaftes Dokument zur Unterschrift.pdf");
		// Both documents use the same PDF resource and differ only in display name and ID.
		dok.setAdditionalInfo("demosessions/embeddedsigfields/embeddedsigfields.pdf");	//Upload einer PDF-Datei
		dok.setAllowFormEditing(false);
		dok.setId("erstedokid");
		cfg.getDocuments().add(dok);

		dok = new JSONConfigureDocument();
		dok.setMustbesigned(true);
		dok.setDisplayname("Ein Zweites Dokument.pdf");
		dok.setAdditionalInfo("demosessions/embeddedsigfields/embeddedsigfields.pdf");	//Upload einer PDF-Datei
		dok.setAllowFormEditing(false);
		dok.setId("zweitedokid");
		cfg.getDocuments().add(dok);

		String sessionid = api.createSession(configData);
		return sessionid;
	}

	@RequestMapping(value={"/start/sigfield/show"}, method = RequestMethod.GET)
	public String sigfieldshow(ModelMap model, HttpServletRequest request, @RequestParam("sessionid")String sessionid) throws Exception {
		
		model.addAttribute("insignsessionid", sessionid);
		// When externConfig is blank, the root comes from the HTTP session attribute, which is
		// null if that attribute was never set.
		model.addAttribute("insignroot", StringUtils.isBlank(externConfig) ? request.getSession().getAttribute("demosessionURL") : externConfig + "/");
		
		return "start/embeddedsigfield";
	}
	
	//show all sigfields
	@RequestMapping(value={"/start/sigpad/show"}, method = RequestMethod.GET)
	public String sigpadshow(ModelMap model, HttpServletRequest request, @RequestParam("sessionid")String sessionid) throws Exception {
		
		model.addAttribute("insignsessionid", sessionid);
		model.addAttribute("insignroot", StringUtils.isBlank(externConfig) ? request.getSession().getAttribute("demosessionURL") : externConfig + "/");
		
		return "start/embeddedsigpadindex";
	}
	
	//show one sigfields
	@RequestMapping(value={"/start/sigpad/singlefield"}, method = RequestMethod.GET)
	public String sigpadshow(ModelMap model, HttpServletRequest request, @RequestParam("sessionid")String sessionid, @RequestParam("sigfield")String sigfield) throws Exception {
		
		model.addAttribute("insignsessionid", sessionid);
		model.addAttribute("sigfield", sigfield);
		model.addAttribute("insignroot", StringUtils.isBlank(externConfig) ? request.getSession().getAttribute("demosessionURL") : externConfig + "/");
		
		return "start/embeddedsigpad";
	}
	
	
	
	
}
