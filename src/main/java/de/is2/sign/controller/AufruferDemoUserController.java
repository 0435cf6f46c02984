/*
 * Lets the logged-in user change their own mail address and password through JSON endpoints under
 * /start/changeUserSettings. Both endpoints take the user's identity from the injected
 * SecurityInfo, not from request parameters, and hand the change to AufruferDemoAdminService,
 * returning its JSONBasicResult. A password change first checks the old password by authenticating
 * with it.
 */
package de.is2.sign.controller;

import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.AufruferDemoAdminService;
import de.is2.sign.service.rest.json.JSONBasicResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;

/**
 * Contains all Actions that can be isssued by User to himself. Requests
 * processed here add/change Users proeprties.
 *
 */
@Controller
@RequestMapping("/start/changeUserSettings")
@SessionAttributes
public class AufruferDemoUserController {

	@Autowired
	@Qualifier("aufruferDemoAdminService")
	private AufruferDemoAdminService adminServices;

	@Autowired
	private SecurityInfo securityInfo;

	@ResponseBody
	@RequestMapping(value = "/modifyusermail", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json")
	public JSONBasicResult modifyusermail(HttpServletRequest request,
			ModelMap map, @RequestParam("mail") String mail) {
		// Changes the current user's mail, found by CN; error code and message come unchanged from
		// the service.
		return adminServices.modifyUserMail(securityInfo.getUserCN(), mail);
	}

	@ResponseBody
	@RequestMapping(value = "/modifyuserpw", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json")
	public JSONBasicResult modifyuserpw(HttpServletRequest request,
			ModelMap map, @RequestParam("pw") String pw,
			@RequestParam("opw") String opw) {
		// Check if given password is valid for user by logging in
		if (adminServices.authenticateUser(securityInfo.getInetOrgPerson()
				.getUid(), opw)) {
			// Reached only after the old password authenticated; note the check uses the uid while
			// the change uses the CN.
			return adminServices.modifyUserPWWithOldPW(
					securityInfo.getUserCN(), opw, pw);
		} else {
			// Wrong old password: error 1 with the localized "logon.pwnow.false" message, and
			// nothing is changed.
			JSONBasicResult ret = new JSONBasicResult();
			ret.setMessage(adminServices.getMessageSource().getMessage(
					"logon.pwnow.false", request));
			ret.setError(1);
			return ret;
		}
	}

	public AufruferDemoAdminService getAdminServices() {
		return adminServices;
	}

	public void setAdminServices(AufruferDemoAdminService adminServices) {
		this.adminServices = adminServices;
	}

}
