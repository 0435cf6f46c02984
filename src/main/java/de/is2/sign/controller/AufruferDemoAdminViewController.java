/*
 * Serves the user and group administration page and its JSON endpoints, which search, create,
 * delete and modify directory users and groups. Most endpoints check their input, call the
 * injected admin service, and turn its answer into an error code and a message: null means
 * success, and any other text is an error, shortened by messageConverter. Group tokens from the
 * browser lose their "GROUP:" prefix and get an "INSIGN_GROUP_" prefix before the service is
 * called. For admins, a failed add or remove is tried again with a "ROLE_INSIGN_" prefix. One
 * helper builds each group entry for autocomplete and styling, with a label, a highlighted label,
 * an icon and an id. One delete path instead calls a REST endpoint on the same server, using Basic
 * authentication built from configured credentials.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.insign.aufruferdemo.ldapservices.Group;
import de.is2.insign.aufruferdemo.ldapservices.User;
import de.is2.sign.aufrufer.useradministration.JSONUserResult;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.AufruferDemoAdminService;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONBasicResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The Class AufruferDemoAdminViewController.
 */
@Controller
@SessionAttributes
public class AufruferDemoAdminViewController {

	/**
	 * Does the directory lookups and changes for the page and for every JSON endpoint except the
	 * REST-based user deletion.
	 */
	@Autowired
	@Qualifier("aufruferDemoAdminService")
	private AufruferDemoAdminService adminServices;

	/**
	 * Read only by isAdmin to check the caller's roles.
	 */
	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;

	/**
	 * Joined with the password below into the Basic Authorization header sent by the REST user
	 * deletion.
	 */
	@Value("${controller.username}")
	private String controllerUsername;

	@Value("${start.controller.cleartextpassword}")
	private String controllerClearTextPassword;

	/**
	 * Navigation section set by the latest admin page request, then put into that page's model as
	 * "navuser".
	 */
	private String navUser;

	/**
	 * Admin.
	 *
	 * @return the redirect view
	 */
	@RequestMapping(value = "/start/admin/", method = RequestMethod.GET)
	public RedirectView admin() {
		// The true flag makes the target relative to the context path, so "/start/admin/" leads to
		// the same page without the trailing slash.
		return new RedirectView("/start/admin", true);
	}

	/**
	 * Admin.
	 *
	 * @param model   the model
	 * @param request the request
	 * @return the string
	 */
	@Secured(value = { "ROLE_INSIGN_USERADMIN" })
	@RequestMapping(value = "/start/admin", method = RequestMethod.GET)
	public String admin(ModelMap model, HttpServletRequest request, @RequestParam(required = false, value = "nav") String nav) {
		// When the service reports it is disabled, the caller goes back to the start page and no
		// model is filled.
		if (!adminServices.isEnabled()) {
			return "redirect:/start";
		}

		// With no "nav" parameter the section falls back to "user".
		if (nav != null) {
			this.setNavUser(nav);
		} else {
			this.setNavUser("user");
		}

		model.put("navuser", this.getNavUser());
		// Records whether the caller also holds ROLE_INSIGN_ADMIN, on top of the user-admin role
		// this endpoint requires.
		model.put("isAdmin", this.isAdmin());

		model.put("groups", adminServices.getGroups());

		return "start/admin";
	}

	private Boolean isAdmin() {
		return securityInfo.isUserinRole("ROLE_INSIGN_ADMIN");
	}


	/**
	 * Userlist.
	 *
	 * @param request     the request
	 * @param searchInput the search input
	 * @return the JSON user lists
	 */
	@Secured(value = { "ROLE_INSIGN_USERADMIN" })
	@RequestMapping(value = "/start/admin/userlist", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public @ResponseBody JSONUserResult userlist(HttpServletRequest request, @RequestParam("search_input") String searchInput) {
		JSONUserResult ret = new JSONUserResult();
		Set<User> userList = new TreeSet<User>();

		// The service's set replaces the empty TreeSet, so the order sent is the order of the
		// returned set.
		userList = adminServices.findUsers(searchInput);

		// Error stays 0 here; the search reports no failure of its own to the client.
		ret.setError(0);
		ret.setMessage("OK");
		ret.setUserList(userList);
		// Each search answer also carries the full group list.
		ret.setGroupList(adminServices.getGroups());

		return ret;
	}

	/**
	 * Deleteuser.
	 *
	 * @param request the request
	 * @param userid  the userid
	 * @return the string
	 * @throws Exception
	 */
	@Secured(value = { "ROLE_INSIGN_USERADMIN" })
	@RequestMapping(value = "/start/admin/deleteuser", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.TEXT_HTML_VALUE })
	public @ResponseBody String deleteuser(HttpServletRequest request, @RequestParam("userid") String userid) throws Exception {

		//
		// REST Accesstoken bauen
		//

		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory() {
			// Runs for every connection the RestTemplate opens, so each request carries the
			// header.
			@Override
			protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
				super.prepareConnection(connection, httpMethod);
				// Credentials are joined as "user:password" and Base64-encoded; for example "u:p"
				// becomes the header "Basic dTpw".
				String authorisation = controllerUsername + ":" + controllerClearTextPassword;
				byte[] encodedAuthorisation = Base64.encode(authorisation.getBytes("UTF-8"));
				connection.setRequestProperty("Authorization", "Basic " + new String(encodedAuthorisation, "UTF-8"));
			}
		};

		RestTemplate rest = new RestTemplate(requestFactory);
		rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

		String baseUrl = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort();
		// RestTemplate expands and encodes {user} from userid. Its default error handler throws on
		// a 4xx or 5xx answer, so "OK" is returned only when the delete succeeded.
		rest.delete(baseUrl + "/insign/configure/deleteuser?user={user}", userid);

		// return response
		return "OK";
	}

	@RequestMapping(value = "/start/admin/createuser", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public @ResponseBody @Secured(value = { "ROLE_INSIGN_USERADMIN" }) JSONBasicResult createUser(HttpServletRequest request, @RequestParam("commonname") String commonName, @RequestParam("uid") String uid, @RequestParam("title") String title, @RequestParam("mail") String mail,
			@RequestParam("password") String password, @RequestParam("ad") String inactiveDate) {

		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");

		// Checked group boxes arrive as parameters "check_<group>" with value "on"; for example
		// check_Sales=on adds "Sales". Only the first value of each parameter is looked at.
		List<String> grouplist = new ArrayList<String>();
		// check for group input
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = request.getParameterMap().entrySet().iterator(); iterator.hasNext();) {

			@SuppressWarnings("unchecked")
			Entry<String, String[]> param = (Entry<String, String[]>) iterator.next();
			String key = param.getKey().toString();
			String[] val = param.getValue();

			if (key.startsWith("check_")) {
				if (val[0].equalsIgnoreCase("on")) {
					String group = key.substring("check_".length());
					grouplist.add(group);
				}
			}
		}

		// Whitespace-only input counts as empty. Title and mail are not checked here.
		if (commonName == null || commonName.trim().length() == 0 || uid == null || uid.trim().length() == 0 || password == null || password.trim().length() == 0) {
			ret.setMessage("Bitte alle Felder ausfüllen!");
			ret.setError(1);
			return ret;
		} else {

			// Hyphens are removed before the check, so "Anna-Lena Meyer" passes. Letters may be
			// any Unicode letters.
			if (!StringUtils.isAlphanumericSpace(commonName.replace("-", ""))) {
				ret.setMessage("Erlaubte Eingaben bei Vor- und Nachname: Buchstaben, Zahlen, Leerzeichen und Bindestrich");
				ret.setError(1);
				return ret;
			}

			// Dots are removed before the check, so "max.mustermann" passes, while spaces, hyphens
			// and other signs are refused.
			if (!StringUtils.isAlphanumeric(uid.replace(".", ""))) {
				ret.setMessage("Erlaubte Eingaben bei Benutzer-ID: Buchstaben, Zahlen, Punkt");
				ret.setError(1);
				return ret;
			}

			Set<User> userList = new TreeSet<User>();

			// check if id exists
			userList = adminServices.findUsers(uid.trim());

			// Any user found for the trimmed id blocks creation, and so does any user found for
			// the mail below.
			if (!userList.isEmpty()) {
				ret.setMessage("Es existiert schon ein Benutzer mit dieser ID");
				ret.setError(1);
				return ret;
			}

			// check if mail exists
			userList = adminServices.findUsers(mail.trim());

			if (!userList.isEmpty()) {
				ret.setMessage("Es existiert schon ein Benutzer mit dieser E-Mail-Adresse");
				ret.setError(1);
				return ret;
			}

			// user can be created
			String message = adminServices.createUser(uid.trim(), title.trim(), commonName.trim(), mail.trim(), password.trim(), grouplist, inactiveDate);
			// All fields except the inactive date are trimmed before the service gets them. The
			// service returns null on success, otherwise an error text that is shortened for
			// display.
			if (message != null) {
				ret.setMessage("Der Benutzer konnte nicht angelegt werden: </br></br>" + messageConverter(message));
				ret.setError(1);
			} else {
				ret.setMessage("Benutzer " + commonName + " erfolgreich angelegt");
			}

		}

		return ret;
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/deleteuser", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult deleteuser(ModelMap model, HttpServletRequest request, @RequestParam("cn") String cn) {
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");

		// Removes the user by common name; a null answer means the deletion succeeded.
		String message = adminServices.deleteUser(cn);

		if (message != null) {
			ret.setMessage("Benutzer " + cn + " konnte nicht gelöscht werden! </br></br>" + messageConverter(message));
			ret.setError(1);
		} else {
			ret.setMessage("Benutzer " + cn + " erfolgreich gelöscht.");
		}

		return ret;
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/modifyuserid", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult modifyuserid(HttpServletRequest request, ModelMap map, @RequestParam("uid") String uid, @RequestParam("cn") String cn) {
		// Here the service takes uid before cn, while the other modify calls pass cn first.
		return adminServices.modifyUserID(uid, cn);
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/modifyusermail", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult modifyusermail(HttpServletRequest request, ModelMap map, @RequestParam("mail") String mail, @RequestParam("cn") String cn) {
		return adminServices.modifyUserMail(cn, mail);
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/modifyuserpw", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult modifyuserpw(HttpServletRequest request, ModelMap map, @RequestParam("pw") String pw, @RequestParam("cn") String cn) {
		return adminServices.modifyUserPW(cn, pw);
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/modifyuserad", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult modifyuserad(HttpServletRequest request, ModelMap map, @RequestParam("ad") String ad, @RequestParam("cn") String cn) {
		return adminServices.modifyUserAD(cn, ad);
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/modifyuserai", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult modifyuserai(HttpServletRequest request, ModelMap map, @RequestParam("ai") String ai, @RequestParam("cn") String cn) {
		return adminServices.modifyUserAI(cn, ai);
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/addAttr", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult addAttr(HttpServletRequest request, @RequestParam("attr") String attr, @RequestParam("value") String value) {
		return adminServices.addAttr(attr, value);
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/creategroup", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult creategroup(HttpServletRequest request, ModelMap map, @RequestParam("gcn") String gcn) {
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		// A blank name returns success without creating any group.
		if (StringUtils.isBlank(gcn)) {
			return ret;
		}
		// Accepts letters, including Unicode letters, digits and spaces. Spaces are then turned
		// into underscores, so "Team Nord" is created as "Team_Nord", while the message shows the
		// name as typed.
		if (!StringUtils.isAlphanumericSpace(gcn)) {
			ret.setMessage("Erlaubte Eingaben: Unicode, Zahlen, Leerzeichen");
			ret.setError(1);
			return ret;
		}
		String message = adminServices.createGroup(gcn.replaceAll(" ", "_"));
		if (message != null) {
			ret.setMessage("Gruppe " + gcn + " konnte nicht erstellt werden! </br></br>" + messageConverter(message));
			ret.setError(1);
		} else {
			ret.setMessage("Gruppe " + gcn + " wurde erfolgreich erstellt!");
		}
		return ret;
	}

	@ResponseBody
	@Secured("ROLE_INSIGN_USERADMIN")
	@RequestMapping(value = "/start/admin/deletegroup", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public JSONBasicResult deletegroup(HttpServletRequest request, ModelMap map, @RequestParam("gcn") String gcn) {
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");

		// Deletes by the given name as is, without the space-to-underscore change used when
		// creating.
		String message = adminServices.deleteGroup(gcn);

		if (message != null) {
			ret.setMessage("Gruppe " + gcn + " konnte nicht gelöscht werden!</br></br>" + messageConverter(message));
			ret.setError(1);
		} else {
			ret.setMessage("Gruppe " + gcn + " wurde erfolgreich gelöscht!");
		}
		return ret;
	}

	@Secured(value = { "ROLE_INSIGN_USERADMIN" })
	@RequestMapping(value = "/start/admin/modelmap", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public @ResponseBody String getGroupModelMap(@RequestParam("group") String group, ModelMap model, HttpServletRequest request) throws JsonProcessingException {
		ObjectMapper om = new ObjectMapper();
		ArrayList<Object> ret = new ArrayList<Object>();
		if (StringUtils.isNotBlank(group)) {
			// Trims the value and drops the "GROUP:" prefix, so " GROUP:Sales " looks up
			// "INSIGN_GROUP_Sales".
			group = StringUtils.strip(group).replaceAll("GROUP:(.*)", "$1");
			Group groupobj = adminServices.getGroupWithID("INSIGN_GROUP_" + group);
			HashMap<String, String> m = new HashMap<String, String>();
			ret.add(m);
			// Returns a one-element JSON array for a group, or "[]" when the parameter is blank.
			this.mapGroupToModel(group, groupobj, m);
		}
		return om.writeValueAsString(ret);
	}

	@RequestMapping(value = "/start/admin/groupStyle", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE })
	public @ResponseBody @Secured("ROLE_INSIGN_USERADMIN") String calcUserInputTokens() throws JsonProcessingException {
		ObjectMapper om = new ObjectMapper();
		// The linked map keeps the service's group order in the JSON. Entries are keyed by short
		// id, so a repeated short id overwrites the earlier entry.
		HashMap<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String, String>>();
		for (Group group : adminServices.getGroups()) {
			HashMap<String, String> m = new HashMap<String, String>();
			ret.put(group.getShortID(), m);
			this.mapGroupToModel("", group, m);
		}
		return om.writeValueAsString(ret);
	}

	private void mapGroupToModel(String input, Group elem, HashMap<String, String> m) {
		String label = "Gruppe " + elem.getShortID();
		m.put("label", label);
		// The input is quoted, so regex characters in it are matched literally, and the match
		// ignores case. For example, input "sal" turns "Gruppe Sales" into "Gruppe <b>Sal</b>es".
		String markedlabel = label.replaceAll("(?i)(" + Pattern.quote(input) + ")", "<b>$1</b>");
		m.put("markedlabel", markedlabel);
		// The default icon URL is built from the MD5 hex of the group's long id. A stored photo
		// replaces it below.
		m.put("icon", "https://www.gravatar.com/avatar/" + DigestUtils.md5Hex(elem.getLongID()) + "?d=robohash");
		m.put("value", "GROUP:" + elem.getShortID());
		m.put("id", elem.getShortID());

		try {
			byte[] photo = null;
			// "jpegPhoto" is preferred, and "photo" is used when it is absent or empty. A value
			// that is not a byte array throws, is caught below, and leaves the default icon.
			photo = (byte[]) elem.getOptionalAttributes().get("jpegPhoto");
			if (photo == null || photo.length == 0)
				photo = (byte[]) elem.getOptionalAttributes().get("photo");
			if (photo != null && photo.length > 0) {
				m.put("icon", "data:image/jpeg;base64," + Base64Utils.encodeToString(photo));
			}

		} catch (Exception exp) {
			// Keys already put into the map stay in place; only the photo icon is skipped.
			Log.jlog.error("error reading ldap photo", exp);
		}
	}

	@RequestMapping(value = "/start/admin/autocomplete", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public @ResponseBody @Secured("ROLE_INSIGN_USERADMIN") List<Object> autocompleteShareToken(@RequestParam("term") String input,

			ModelMap model, HttpServletRequest request) throws Exception {
		ArrayList<Object> ret = new ArrayList<Object>();
		// Blank input gives an empty list.
		if (StringUtils.isNotBlank(input)) {
			input = StringUtils.strip(input);

			Set<Group> specialGroups = new HashSet<Group>();
			specialGroups.addAll(adminServices.findGroup("INSIGN_GROUP_ " + input));
			// Admins also get groups found with the "INSIGN_" prefix. The HashSet gives the result
			// no fixed order.
			if (this.isAdmin()) {
				specialGroups.addAll(adminServices.findGroup("INSIGN_" + input));
			}
			for (Group elem : specialGroups) {

				HashMap<String, String> m = new HashMap<String, String>();
				ret.add(m);
				this.mapGroupToModel(input, elem, m);
			}
		}
		return ret;
	}

	@RequestMapping(value = "/start/admin/addGroup", method = { RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody @Secured("ROLE_INSIGN_USERADMIN") JSONBasicResult addUserToGroup(@RequestParam("cn") String cn, @RequestParam String groupTokens ,
																							   HttpServletRequest request) throws Exception {
		// With blank tokens the result is returned as constructed, with no error or message set
		// here.
		JSONBasicResult ret = new JSONBasicResult();

		if (StringUtils.isNotBlank(groupTokens)) {
			// Splits on commas and semicolons. For example, "GROUP:A, B;" yields "GROUP:A" and "
			// B", and blank pieces are skipped.
			String[] groupTokensSplit = groupTokens.split("[,;]");
			for (String groupToken : groupTokensSplit) {
				if (!StringUtils.isBlank(groupToken)) {
					groupToken = StringUtils.strip(groupToken).replaceAll("GROUP:(.*)", "$1");

					// First tries the regular group prefix. For admins, a failure is retried once
					// with "ROLE_INSIGN_" in front of the same token.
					String message = adminServices.addUserToGroup(cn , "INSIGN_GROUP_" + groupToken);

					if (message != null) {
						if (this.isAdmin()){
							Log.jlog.debug("Vielleicht ist eine spezielle Gruppe gemeint mit: " + groupToken);
							message = adminServices.addUserToGroup(cn, "ROLE_INSIGN_" + groupToken);
						}
						// The first token that still fails ends the request. Groups added for
						// earlier tokens stay added.
						if (message != null) {
							ret.setMessage("Benutzer " + cn + " konnte nicht zur Gruppe " + groupToken + " hinzugefügt werden! </br></br>" + messageConverter(message));
							ret.setError(1);
							return ret;
						}
					}
					// On success the message names only the last token handled.
					ret.setError(0);
					ret.setMessage("Benutzer " + cn + " wurde erfolgreich zur Gruppe " + groupToken + " hinzugefügt!");
				}
			}
		}
		return ret;
	}

	@RequestMapping(value = "/start/admin/removeGroup", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody @Secured("ROLE_INSIGN_USERADMIN") JSONBasicResult removeUserFromGroup(@RequestParam("cn") String cn,
																								@RequestParam String groupTokens) throws Exception {
		JSONBasicResult ret = new JSONBasicResult();

		if (StringUtils.isNotBlank(groupTokens)) {
			// Tokens are split and cleaned the same way as in addUserToGroup.
			String[] groupTokensSplit = groupTokens.split("[,;]");
			for (String oneSplit : groupTokensSplit) {
				if (!StringUtils.isBlank(oneSplit)) {
					oneSplit = StringUtils.strip(oneSplit).replaceAll("GROUP:(.*)", "$1");

					String message = adminServices.removeUserFromGroup(cn ,"INSIGN_GROUP_" + oneSplit);
					// Same fallback as for adding: admins get one retry with "ROLE_INSIGN_". The
					// first failure returns at once, and earlier removals are kept.
					if (message != null) {
						if (this.isAdmin()){
							Log.jlog.debug("Vielleicht ist eine spezielle Gruppe gemeint mit: " + oneSplit);
							message = adminServices.removeUserFromGroup(cn, "ROLE_INSIGN_" + oneSplit);
						}
						if (message != null) {
							ret.setMessage("Benutzer " + cn + " konnte nicht von Gruppe " + oneSplit + " entfernt werden! </br></br>" + messageConverter(message));
							ret.setError(1);
							return ret;
						}
					}
					ret.setError(0);
					ret.setMessage("Benutzer " + cn + " wurde erfolgreich von Gruppe " + oneSplit + " entfernt!");
				}
			}
		}
		return ret;
	}

	// Shortens a multi-line error message to parts of its first and twelfth line.
	private String messageConverter(String message) {
		// With more than eleven lines, the result is the first line without its first 22
		// characters, then "</br>", then the twelfth line's text between its first and second
		// colon, or the whole twelfth line if it has no colon. For example, "  field: bad value"
		// adds " bad value". Shorter texts give back only their first line.
		String[] messageArray = message.split("\n");
		String newMessage;
		if (messageArray.length > 11) {
			newMessage = messageArray[0].substring(22);
			newMessage += "</br>";
			String[] fieldParts = messageArray[11].split(":");
			if (fieldParts.length > 1)
				newMessage += fieldParts[1];
			else
				newMessage += messageArray[11];
		} else
			newMessage = messageArray[0];
		return newMessage;
	}

	/**
	 * Gets the admin services.
	 *
	 * @return the admin services
	 */
	public AufruferDemoAdminService getAdminServices() {
		return adminServices;
	}

	/**
	 * Sets the admin services.
	 *
	 * @param adminServices the new admin services
	 */
	public void setAdminServices(AufruferDemoAdminService adminServices) {
		this.adminServices = adminServices;
	}

	public String getNavUser() {
		return navUser;
	}

	public void setNavUser(String navUser) {
		this.navUser = navUser;
	}
}
