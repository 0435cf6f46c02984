package de.is2.sign.controller;

import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.service.AufruferDemoAdminService;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.TemplateVar;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Login for "Aufrufer Demo". Handles the actions that have to be done
 * while a user is NOT logged in.
 *
 */
@Controller
public class AufruferDemoLoginController {

	@Autowired
	@Qualifier("aufruferDemoAdminService")
	private AufruferDemoAdminService adminServices;

	@Autowired
	@Qualifier("mailingEngine")
	private MailingEngine mailingEngine;

	@Autowired
	private MailTemplate mailTemplate;

	@Autowired
	private InSignBaseService baseservice;

	/**
	 * Login Page for Aufrufer Demo.
	 * 
	 * @param model
	 *            Map of Components provided by framework
	 * @return JSP Page to be rendered (found via SpringMVC Config)
	 */
	@RequestMapping(value = "/start/login", method = RequestMethod.GET)
	public String login(ModelMap model) {
		// pass request directly to JSP
		return "start/login";
	}

	/**
	 * Called if user or admin forgot Password. Checks if given UID matches
	 * a user and the given mail address matches the one stored for him. If so,
	 * a new password is created and mailed together with the URL for password
	 * change.
	 * 
	 * @param uid
	 *            UID (Login Name) of user that forgot password
	 * @param email
	 *            Mailaddress of user that forgot password
	 * @return RESULCode for AJAX call. Errorcode!=0 means Error
	 */
	@ResponseBody
	@RequestMapping(value = "/start/pwlost", method = RequestMethod.POST)
	public JSONBasicResult passwortanfordern(
			@RequestParam(value = "uid", required = true) String uid,
			@RequestParam(value = "email", required = true) String email,
			HttpServletRequest request) {
		// Error stays 0 only on the success path; every other return, and the catch below, sets 1.
		JSONBasicResult ret = new JSONBasicResult();
		// Any exception, including a failing message lookup or mail send, ends in the catch and
		// returns start.pwlost.error.
		try {
			// Check if User ID is given
			if ((null == uid) || "".equals(uid) || (uid.length() == 0)) {
				ret.setError(1);
				ret.setMessage(baseservice.getMessageSource().getMessage(
						"start.pwlost.enteruser", request));
				return ret;
			}

			// Check if User is known to system
			boolean isUserValide = true;
			String emailadress = "";

			try {
				// Any exception from the lookup counts as an unknown user. That case gets the same
				// start.pwlost.unknown message as a wrong mail address.
				emailadress = adminServices.getUserEmail(uid);
			} catch (Exception e) {
				isUserValide = false;
			}

			if (isUserValide == true) {
				// Check if userentered email matches the one stored
				if ((null != email) && ("".equals(email) == false)
						&& (email.length() != 0)
						&& (email.equalsIgnoreCase(emailadress))) {

					// Reset Password for user
					boolean done = false;
					int retries = 0;
					String newPW = "";
					// Tries at most 10 times while createAndGetNewPW returns null. After 10 nulls
					// the request ends with start.pwlost.error.
					while (!done && retries < 10) {
						newPW = adminServices.createAndGetNewPW(uid);
						done = (newPW != null);
						retries++;
					}
					if (!done) {
						ret.setMessage(baseservice.getMessageSource().getMessage(
								"start.pwlost.error", request));
						ret.setError(1);
						return ret;
					}

					// create URL for password changed via mail
					// TODO: Ugly, Hardcoded path
					Map<String, Object> mailTextAttributes = new HashMap<String, Object>();
					// The change link below reads the $RootUrl entry from this map. If the entry
					// is missing, the link becomes the text "null/start/changePW".
					mailTemplate.addMailProperties(mailTextAttributes, null,
							request);
					// Entries put after addMailProperties replace any entries of the same name
					// that it added.
					mailTextAttributes.put(TemplateVar.$Password.name(), newPW);
					mailTextAttributes.put(TemplateVar.$KundeName.name(),
							adminServices.getUserCN(uid));
					mailTextAttributes.put(
							TemplateVar.$PasswordChangeLink.name(),
							mailTextAttributes.get(TemplateVar.$RootUrl.name())
									+ "/start/changePW");

					// use (custom) MailTemplate
					String text = mailTemplate.renderBody(
							MailTemplate.MailTemplates.TEMPLATE_LOSTPASSWORD,
							mailTextAttributes, null);
					String subject = mailTemplate.renderSubject(
							MailTemplate.MailTemplates.TEMPLATE_LOSTPASSWORD,
							mailTextAttributes, null, null);

					// send Mail to user
					mailingEngine.sendmail(null, null, null, email, null, null,
							subject, text, null, null, false);

					// success
					ret.setMessage(baseservice.getMessageSource().getMessage(
							"start.pwlost.sent", request));
					ret.setError(0);
					return ret;
				}

				// user did not enter mail at all
				if ((null == email) || ("".equals(email))
						|| (email.length() == 0)) {
					// Reached only when the mail address did not match. Here an empty address gets
					// its own message instead of start.pwlost.unknown.
					ret.setError(1);
					ret.setMessage(baseservice.getMessageSource().getMessage(
							"start.pwlost.entermail", request));
					return ret;
				}

				// user entered a mail that does not match the stored one
				ret.setError(1);
				ret.setMessage(baseservice.getMessageSource().getMessage(
						"start.pwlost.unknown", request));
				return ret;
			} else {
				// User is not known to system
				ret.setError(1);
				ret.setMessage(baseservice.getMessageSource().getMessage(
						"start.pwlost.unknown", request));
				return ret;
			}
		} catch (Exception exp) {
			Log.jlog.error("Error sending Password Mail", exp);
			ret.setError(1);
			ret.setMessage(baseservice.getMessageSource().getMessage(
					"start.pwlost.error", request));
		}
		return ret;
	}

	public AufruferDemoAdminService getAdminServices() {
		return adminServices;
	}

	public void setAdminServices(AufruferDemoAdminService adminServices) {
		this.adminServices = adminServices;
	}

	public void setMailingEngine(MailingEngine mailingEngine) {
		this.mailingEngine = mailingEngine;
	}

	public MailingEngine getMailingEngine() {
		return mailingEngine;
	}

	public void setMailTemplate(MailTemplate mailTemplate) {
		this.mailTemplate = mailTemplate;
	}

	public MailTemplate getMailTemplate() {
		return mailTemplate;
	}

}
