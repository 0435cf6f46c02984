/*
 * Exposes user and group administration on the LDAP directory through LDAPService, mostly as thin
 * pass-throughs. The modify methods wrap the directory call in a JSONBasicResult, with error 0 on
 * success and 1 on failure. On failure an exception becomes a localized message from
 * IS2MessageSource plus the text produced by LDAPErrorParser. generateNewPassword draws random
 * bytes from the injected SecureRandomFactoryBean, and createAndGetNewPW combines it with
 * getUserCN and modifyUserPW to reset a password. Only findUsers and getGroups carry a @Secured
 * check for ROLE_INSIGN_USERADMIN.
 */
package de.is2.sign.service;

import de.is2.insign.aufruferdemo.ldapservices.Group;
import de.is2.insign.aufruferdemo.ldapservices.LDAPService;
import de.is2.insign.aufruferdemo.ldapservices.User;
import de.is2.messages.IS2MessageSource;
import de.is2.sign.controller.LDAPErrorParser;
import de.is2.sign.service.rest.json.JSONBasicResult;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Component
public class AufruferDemoAdminService {
	@Autowired LDAPService ldapService;
	@Autowired
	private IS2MessageSource messageSource;
	@Autowired
	private SecureRandomFactoryBean secureRandomFactoryBean;

	@Secured("ROLE_INSIGN_USERADMIN")
	public Set<User> findUsers(String search) {

		// Each found user receives the same complete group set from the directory, not only the
		// groups it belongs to; a null search result is returned unchanged.
		Set<User> users = ldapService.simpleSearchUser(search);
		Set<Group> groups = this._getGroups();
		if(users != null)
			for (User user : users) {
				user.setGroups(groups);
			}
		return users;
	}

	public Set<Group> findGroup(String input) {
		return ldapService.simpleSearchGroup(input);
	}

	@Secured("ROLE_INSIGN_USERADMIN")
	public Set<Group> getGroups(){
		return _getGroups();
	}

	private Set<Group> _getGroups() {
		Set<Group> gruppen = ldapService.getGroups();
		return gruppen;
	}

	public Group getGroupWithID(String grp ){
		return ldapService.getGroupbyID(grp);
	}

	public User getUser(String cn){
		return ldapService.dynamicSearch(cn);
	}
	
	public String getUserEmail(String uid){
		return ldapService.getUserEmail(uid);
	}

	public boolean authenticateUser(String uid, String pw) {
		return ldapService.authenticateUser(uid, pw);
	}

	public String createUser(String uid, String title, String commonName, String mail,String password, List<String> grouplist, String inactiveDate) {
		return ldapService.createUser(uid, title, commonName, mail, password, grouplist, inactiveDate);
	}
	
	public String deleteUser(String cn) {
		return ldapService.deleteUser(cn);
	}
	
	
	public String addUserToGroup(String cn, String group) {
		return ldapService.addUserToGroup(cn, group);
	}
	
	public String removeUserFromGroup(String cn, String group) {
		return ldapService.removeUserFromGroup(cn, group);
	}
	
	public JSONBasicResult modifyUserID(String uid, String commonName){
		JSONBasicResult ret =  new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		// The new uid is looked up first. The rename is attempted only if no user has that uid
		// yet; otherwise error 1 is returned with an already-taken message.
		boolean isPresent = (ldapService.getUserbyID(uid) != null);
		if(!isPresent){
			try{
				ldapService.modifyUserID(uid, commonName);
			} catch (Exception exp) {
				LDAPErrorParser errorParser = new LDAPErrorParser();
				// The German message text is built inline here, unlike the mail and password
				// methods, which use message keys.
				ret.setMessage("Benutzer "+commonName+" konnte nicht verändert werden! \n\n"+errorParser.parse(exp).getMessage());
				ret.setError(1);
				return ret;
			}
			ret.setMessage("User ID von Benutzer "+commonName+" wurde erfolgreich verändert!");
			return ret;
		} else {
			ret.setMessage("User ID ist bereits vergeben!");
			ret.setError(1);
			return ret;
		}
	}
	
	public JSONBasicResult modifyUserMail(String commonName, String mail){
		JSONBasicResult ret =  new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		if(Pattern.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", mail)){
			try{
				ldapService.modifyUserMail(mail, commonName);
			} catch (Exception exp) {
				LDAPErrorParser errorParser = new LDAPErrorParser();
				String message = messageSource.getMessage("logon.mail.error", new Object[]{commonName});
				message += "\n\n" + errorParser.parse(exp).getMessage();
				ret.setMessage(message);
				ret.setError(1);
				return ret;
			}
			ret.setMessage(messageSource.getMessage("logon.mail.success", new Object[]{commonName}));
			return ret;
		} else {
			ret.setMessage(messageSource.getMessage("logon.mail.incorrect"));
			ret.setError(1);
			return ret;
		}
		
	}
	
	public JSONBasicResult modifyUserPW(String commonName, String password){
		JSONBasicResult ret =  new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		try{
			// The new password is not checked here; any exception from the directory call is
			// reported as error 1 with the logon.pw.error message.
			ldapService.modifyUserPW(password, commonName);
		} catch (Exception exp) {
			LDAPErrorParser errorParser = new LDAPErrorParser();
			String message = messageSource.getMessage("logon.pw.error", new Object[]{commonName});
			message += "\n\n" + errorParser.parse(exp).getMessage();
			ret.setMessage(message);
			ret.setError(1);
			return ret;
		}
		ret.setMessage(messageSource.getMessage("logon.pw.success", new Object[]{commonName}));
		return ret;
	}
	
	public JSONBasicResult modifyUserPWWithOldPW(String commonName, String oldpassword, String password){
		JSONBasicResult ret =  new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		try{
			// Result handling is the same as in modifyUserPW; the old password is passed to
			// LDAPService together with the new one, and any exception from that call yields error
			// 1.
			ldapService.modifyUserPWWithOldPW(password, oldpassword, commonName);
		} catch (Exception exp) {
			LDAPErrorParser errorParser = new LDAPErrorParser();
			String message = messageSource.getMessage("logon.pw.error", new Object[]{commonName});
			message += "\n\n" + errorParser.parse(exp).getMessage();
			ret.setMessage(message);
			ret.setError(1);
			return ret;
		}
		ret.setMessage(messageSource.getMessage("logon.pw.success", new Object[]{commonName}));
		return ret;
	}
	
	public JSONBasicResult modifyUserAD(String cn, String ad ){
		return ldapService.modifyUserAD(cn, ad);
	}
	
	public JSONBasicResult modifyUserAI(String cn, String ai ){
		return ldapService.modifyUserAI(cn, ai);
	}

	public JSONBasicResult addAttr(String attr, String value ){
		return ldapService.addAttr(attr, value);
	}

	public String createGroup(String groupCN){
		// The INSIGN_GROUP_ prefix is added here, while deleteGroup passes its argument unchanged.
		return ldapService.createGroup("INSIGN_GROUP_"+groupCN);
	}
	
	public String deleteGroup(String groupCN){
		return ldapService.deleteGroup(groupCN);
	}

	public String getUserCN(String uid){
		return ldapService.getUserCN(uid);
	}
	
	public String getUserTitle(String uid){
		return ldapService.getUserTitle(uid);
	}
	
	/**
	 * Funktion zur Generierung von zufaelligen Passwoertern aus einem festen Zeichensatz
	 * @return Das generierte Passwort
	 */
	public String generateNewPassword() {

		byte[] buf = new byte[10];
		// 67 characters: five punctuation marks, ten digits, and the upper- and lower-case
		// letters.
		String charset = ".!+#-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		try {
			this.getSecureRandomFactoryBean().getObject().nextBytes(buf);

			StringBuffer out = new StringBuffer();
			for (int i = 0; i < buf.length; i++) {
				// Each random byte in -128..127 is made non-negative and reduced modulo 67. For
				// example, byte -70 gives 70 % 67 = 3, which selects '#'. The result always has 10
				// characters.
				out.append(charset.charAt(Math.abs(buf[i]) % charset.length()));
			}
			return out.toString();
		} catch (Exception e) {
			// Any failure of the random source, including one from getObject, is rethrown as an
			// unchecked exception.
			throw new RuntimeException("unable to create new Password", e);
		}
	}
	
	public String createAndGetNewPW(String uid) { 
		String newPW = this.generateNewPassword();
		// modifyUserPW takes a common name, so the uid is first resolved through getUserCN; on
		// error 1 the generated password is discarded and null is returned.
		JSONBasicResult ret =  this.modifyUserPW(this.getUserCN(uid), newPW);
		if(ret.getError() != 0 )
			return null;
		return newPW;
	}

	public boolean isEnabled() {
		// Returns false instead of throwing when no LDAPService was injected.
		return ldapService != null && ldapService.isEnabled();
	}

	public IS2MessageSource getMessageSource() { return messageSource; }
	public SecureRandomFactoryBean getSecureRandomFactoryBean() { return secureRandomFactoryBean; }
	public void setSecureRandomFactoryBean(SecureRandomFactoryBean secureRandomFactoryBean) { this.secureRandomFactoryBean = secureRandomFactoryBean; }
}
