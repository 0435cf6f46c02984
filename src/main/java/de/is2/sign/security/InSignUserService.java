/*
 * Resolves a login name to a Spring Security UserDetails for each kind of account the application
 * knows: extern token recipients, session-bound downloaders, configured service accounts, a
 * token-based system check, an optional demo controller and SSO users found by a hashed token.
 * findUserByUsername(String) reads the current HTTP session and tries these kinds in a fixed
 * order. Each match goes to a helper that marks the account locked when its elevated roles fail
 * the client-IP allow list or a per-user, per-IP lock is still running. The client IP comes from
 * getIpAddr, which honours forwarding headers only behind a trusted proxy.
 */
package de.is2.sign.security;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.AutenticatedSSOUser;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.UserDAO;
import de.is2.sign.service.req.RequestService;
import de.is2.utils.DemoPortalUserHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class InSignUserService implements UserDetailsService, PropertyReloadingWatcher {

	@Autowired
	@Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor;

	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;

	/**
	 * Not injected by annotation; it must be set through setEncoder before any lookup that hashes
	 * a password or token (downloader, demo controller, SSO, and extern users with single
	 * sign-on).
	 */
	private ShaPasswordEncoder encoder;

	private Map<String, Date> userLockTime = new HashMap<String, Date>();

	/**
	 * Lock entries keyed first by lock key (a user name, or name plus extern user id) and then by
	 * client IP, each holding the time the lock started; checkIfLocked reads and prunes it.
	 */
	private Map<String, Map<String, Date>> userIPLockTime = new HashMap<String, Map<String, Date>>();

	/**
	 * Lock duration in minutes; checkIfLocked multiplies it by 60000 to get milliseconds.
	 */
	@Value("${user.locktime}")
	private Integer locktime;

	@Value("${admin.username}")
	private String adminUsername;

	@Value("${admin.password}")
	private String adminPw;

	@Value("${syscheck.username}")
	private String syscheckUsername;

	@Value("${syscheck.password}")
	private String syscheckPw;

	@Value("${controller.username}")
	private String controllerUsername;

	@Value("${controller.password}")
	private String controllerPw;

	@Value("${logreader.username}")
	private String logreaderUsername;

	@Value("${logreader.password}")
	private String logreaderPw;

	@Value("${auswertung.username}")
	private String auswertungUsername;

	@Value("${auswertung.password}")
	private String auswertungPw;

	/**
	 * When true, the demo portal controller account can log in, and it skips the IP allow list.
	 */
	@Value("${start.controlleruser.enabled:false}")
	private boolean controlerEnabled;

	/**
	 * Comma-separated regular expressions; for elevated accounts the client IP must fully match
	 * one of them. A blank value disables the check.
	 */
	@Value("${elevated.iprestrictions}")
	private String iprestrictions;

	/**
	 * Comma-separated regular expressions for the direct peer address; only peers matching one
	 * have their forwarding headers honoured in getIpAddr.
	 */
	@Value("${security.trustedproxies}")
	private String trustedproxies;

	@Autowired
	private UserDAO userDAO;

	/**
	 * Shared by controllerAuthorities and startAuthorities, so the configured controller and the
	 * demo controller get the same role; only the configured one goes through the IP check.
	 */
	private static final GrantedAuthority[] CONTROLLER_AUTH = new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_CONTROLLER") };

	private final static Collection<GrantedAuthority> externAuthorities = Arrays.asList(new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_EXTERNUSER") });

	private static final Collection<GrantedAuthority> downloaderAuthorities = Arrays.asList(new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_DOWNLOADER") });

	private final static Collection<GrantedAuthority> adminAuthorities = Arrays.asList(new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_ADMIN") });

	private final static Collection<GrantedAuthority> controllerAuthorities = Arrays.asList(CONTROLLER_AUTH);

	private final static Collection<GrantedAuthority> logreaderAuthorities = Arrays.asList(new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_LOGREADER") });

	private final static Collection<GrantedAuthority> auswertungAuthorities = Arrays.asList(new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_AUSWERTUNG") });

	private final static Collection<GrantedAuthority> syscheckAuthorities = Arrays.asList(new GrantedAuthority[] { new SimpleGrantedAuthority(
			"ROLE_INSIGN_SYSCHECK") });

	private final static Collection<GrantedAuthority> startAuthorities = Arrays.asList(CONTROLLER_AUTH);

	/**
	 * A null from the lookup becomes UsernameNotFoundException, which covers unknown names as well
	 * as SSO users that are locked or have no stored record.
	 */
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

		UserDetails user = findUserByUsername(username);
		if (user != null) {
			Log.jlog.debug("[" + username + "] ==> internal user account.");
			return user;
		}
		Log.jlog.debug("[" + username + "] is not an internal user.");
		throw new UsernameNotFoundException(username);
	}

	/**
	 * Branches are tried in order and the first hit wins, so an extern token recipient or a
	 * Downloader_ name takes precedence over a configured account of the same name. Returns null
	 * when nothing matches.
	 */
	public UserDetails findUserByUsername(String username) {

		HttpSession session = requestService.getSessionfromCurrentRequest();
		String ssoToken = session != null ? (String) session.getAttribute("ssotoken") : null;
		ExternTokenData tokendata = session != null ? (ExternTokenData) session.getAttribute("externtokendata") : null;
		// Without token data in the session, the extern token is looked up by the session id
		// stored in the session, scoped to this user name.
		if (tokendata == null) {
			String insignsessionid = (String) (session != null ? session.getAttribute("sessionid") : null);
			if (insignsessionid != null)
				tokendata = sessionAccessor.findExternTokenData(insignsessionid, username);
		}
		// The recipient must equal the trimmed name, so " signer " matches a recipient "signer",
		// but the untrimmed name goes into the user object.
		if (tokendata != null && username.trim().equals(tokendata.getRecipient())) {
			User user = findUserByUsername(username, tokendata.getPassword(), externAuthorities, tokendata);
			return user;
		} else if (session != null && username.startsWith("Downloader_")) {
			String sessionid = (String) session.getAttribute("sessionid");
			String downloaderPw = sessionAccessor.findZipPWForSession(sessionid);
			// The session's zip password is hashed without salt to form the password; the IP check
			// is requested but has no effect because the downloader role is not among the elevated
			// roles.
			String password = encoder.encodePassword(downloaderPw, null);
			User user = findUserByUsername(username, password, downloaderAuthorities, true);
			return user;
		} else if (username.equals(getAdminUsername())) {
			User user = findUserByUsername(username, getAdminPw(), adminAuthorities, true);
			return user;
		} else if (username.equals(getControllerUsername())) {
			User user = findUserByUsername(username, getControllerPw(), controllerAuthorities, true);
			return user;
		} else if (username.equals(getLogreaderUsername())) {
			User user = findUserByUsername(username, getLogreaderPw(), logreaderAuthorities, true);
			return user;
		} else if (username.equals(getAuswertungUsername())) {
			User user = findUserByUsername(username, getAuswertungPw(), auswertungAuthorities, true);
			return user;
		} else if (username.equals(getSyscheckUsername())) {
			User user = findUserByUsername(username, getSyscheckPw(), syscheckAuthorities, true);
			return user;
		} else if (username.equals("syscheckwithtoken")) {
			// The token comes from the process environment, not from the properties; a blank or
			// absent value aborts the login with an exception instead of returning null.
			String tokenprop = System.getenv("INSIGN.SYSCHECKTOKEN");
			if (StringUtils.isBlank(tokenprop)) {
				throw new RuntimeException("No Token configured. Set a token in INSIGN.SYSCHECKTOKEN.");
			}
			User user = findUserByUsername(username, tokenprop, syscheckAuthorities, true);
			return user;
		} else if (controlerEnabled && username.equals(DemoPortalUserHolder.getDemoPortalControllerUsername())) {
			User user = findUserByUsername(username,
					encoder.encodePassword(DemoPortalUserHolder.getDemoPortalControllerPassword(), null), startAuthorities, false);
			return user;
		} else if (ssoToken != null) {
			Collection<GrantedAuthority> ssoAuthorities = new ArrayList<GrantedAuthority>();
			ssoAuthorities.add(new SimpleGrantedAuthority("ROLE_INSIGN_USER"));

			// The stored record is found by the unsalted hash of the token, and that hash also
			// becomes the user's password.
			String pwdhash = encoder.encodePassword(ssoToken, null);
			de.is2.sign.service.model.User userWithRoles = userDAO.findUserForSSOToken(pwdhash);

			if (userWithRoles == null)
				return null;
			// Stored roles are a comma list; blank entries are skipped and the rest trimmed, so
			// "ROLE_A, ROLE_B,," adds ROLE_A and ROLE_B.
			if (StringUtils.isNotBlank(userWithRoles.getRoles()))
				for (String role : userWithRoles.getRoles().split(","))
					if (StringUtils.isNotBlank(role))
						ssoAuthorities.add(new SimpleGrantedAuthority(role.trim()));

			AutenticatedSSOUser user = createUser(username, userWithRoles.getFullName(), pwdhash, userWithRoles.getTitle(),
					userWithRoles.getEmail(), userWithRoles.getSurname(), userWithRoles.getPhone(), ssoAuthorities, userWithRoles.getCustomizing(),
					userWithRoles.getMetaInfo());
			return user;
		}
		return null;
	}

	/**
	 * Builds a plain user whose accountNonLocked flag, the sixth constructor argument, is false
	 * when an IP restriction applies or a lock entry is still live. The IP check runs first, so a
	 * denied IP is reported even for a user with no lock entry.
	 */
	private User findUserByUsername(String username, String password, Collection<GrantedAuthority> auths, boolean checkIPRestrictions) {
		User user;
		if (checkIPRestrictions && checkAccessIPRestrictions(auths)) {
			user = new User(username, password, true, true, true, false, auths);
			Log.jlog.debug("InSignUserService: User " + username + " access denied because of ip restrictions");
		} else if (checkIfLocked(username)) {
			user = new User(username, password, true, true, true, false, auths);
			Log.jlog.debug("InSignUserService: User " + username + " gesperrt");
		} else {
			user = new User(username, password, true, true, true, true, auths);
			Log.jlog.debug("InSignUserService: User " + username + " gefunden: " + user);
		}
		return user;
	}

	/**
	 * Only role sets containing the admin, controller, logreader, auswertung or syscheck role are
	 * subject to the IP allow list; any other set returns false.
	 */
	private boolean checkAccessIPRestrictions(Collection<GrantedAuthority> auths) {
		if (auths.contains(new SimpleGrantedAuthority("ROLE_INSIGN_ADMIN")) || auths.contains(new SimpleGrantedAuthority("ROLE_INSIGN_CONTROLLER"))
				|| auths.contains(new SimpleGrantedAuthority("ROLE_INSIGN_LOGREADER")) || auths.contains(new SimpleGrantedAuthority("ROLE_INSIGN_AUSWERTUNG"))
				|| auths.contains(new SimpleGrantedAuthority("ROLE_INSIGN_SYSCHECK"))) {
			return checkIPAccessRestrictions();
		}
		return false;
	}

	public boolean checkIPAccessRestrictions() {
		if (StringUtils.isBlank(iprestrictions))
			return false;
		String ip = getIpAddr();
		String[] restrictionslist = iprestrictions.split(",");
		for (String restriction : restrictionslist) {
			if (ip.matches(restriction)) {
				return false;
			}
		}
		Log.jlog.debug("Access denied from IP " + ip + " due to IP-Adress restrictions");
		return true;
	}

	/**
	 * Single sign-on extern users have their token password hashed here. The lock key comes from
	 * getUserName, which reads the session again, so when the token data came from the session-id
	 * lookup the key is the bare name. IP restrictions are not applied to extern users.
	 */
	private User findUserByUsername(String username, String password, Collection<GrantedAuthority> auths, ExternTokenData tokendata) {
		if (BooleanUtils.isTrue(tokendata.getSingleSignOnEnabled())) {
			password = encoder.encodePassword(password, null);
		}
		AutenticatedExternUser user;
		if (checkIfLocked(getUserName(username))) {
			user = new AutenticatedExternUser(username, password, true, true, true, false, auths, tokendata);
			Log.jlog.debug("InSignUserService: ExternUser " + username + " gesperrt");
		} else {
			user = new AutenticatedExternUser(username, password, true, true, true, true, auths, tokendata);
			Log.jlog.debug("InSignUserService: ExternUser " + username + " gefunden: " + user);
		}

		return user;
	}

	/**
	 * Unlike the other builders, a locked SSO user comes back as null instead of a user with the
	 * locked flag, so the caller treats it as not found.
	 */
	private AutenticatedSSOUser createUser(String username, String cn, String password, String title, String mail, String sn, String phone,
			Collection<GrantedAuthority> auths, String customizing, String metaInfo) {
		AutenticatedSSOUser user;
		if (checkIfLocked(getUserName(username))) {
			user = null;
			Log.jlog.debug("InSignUserService: SSO-User " + username + " gesperrt");
		} else {
			user = new AutenticatedSSOUser(username, cn, password, title, mail, sn, phone, auths, customizing, metaInfo);
			Log.jlog.debug("InSignUserService: SSO-User " + username + " gefunden: " + user);
		}
		return user;
	}

	/**
	 * Synchronized so reads and pruning of the shared lock map happen under the instance lock. A
	 * lock lasts locktime minutes from its start: started at 12:00 with locktime 15, the user
	 * stays locked until 12:15. The first call after that removes the IP entry, drops the user
	 * entry once no IPs remain, and returns false.
	 */
	public synchronized boolean checkIfLocked(String username) {
		String ip = getIpAddr();
		if (getUserIPLockTime().containsKey(username) && getUserIPLockTime().get(username).containsKey(ip)) {
			long lockDate = getUserIPLockTime().get(username).get(ip).getTime();
			Date unlockDate = new Date(lockDate + getLocktime() * 60000);
			Date now = new Date();
			if (now.after(unlockDate)) {
				getUserIPLockTime().get(username).remove(ip);
				if (getUserIPLockTime().get(username).size() == 0)
					getUserIPLockTime().remove(username);
				return false;
			} else
				return true;
		} else
			return false;
	}

	/**
	 * With extern token data in the session the user id is appended, so "signer" with user id 42
	 * becomes "signer-42" and locks of different extern users with the same name stay apart;
	 * otherwise the name is returned unchanged.
	 */
	public String getUserName(String username) {
		HttpSession session = requestService.getSessionfromCurrentRequest();
		ExternTokenData tokendata = session != null ? (ExternTokenData) session.getAttribute("externtokendata") : null;
		if (tokendata != null) {
			return username + "-" + tokendata.getUserid();
		} else {
			return username;
		}
	}

	/**
	 * Needs a servlet request bound to the current thread through RequestContextHolder.
	 */
	public String getIpAddr() {
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
		// A direct peer that matches no trusted proxy pattern is taken as the client, and any
		// forwarding headers it sends are ignored.
		if (Arrays.stream(trustedproxies.split(",")).noneMatch(request.getRemoteAddr()::matches))
			return request.getRemoteAddr();
		// Headers are tried in turn, each skipped when blank or "unknown", and the peer address is
		// the final fallback.
		String ip = request.getHeader("X-Forwarded-For");
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("Proxy-Client-IP");
		} else {
			String[] split = ip.split(",");
			ip = split[0];
		}
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("HTTP_CLIENT_IP");
		}
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("HTTP_X_FORWARDED_FOR");
		}
		if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}
		// Trimming removes spaces left around the chosen entry.
		return ip.trim();
	}

	public void propertiesRealoded() {
	}

	public void setSessionAccessor(SessionAccessor sessionAccessor) {
		this.sessionAccessor = sessionAccessor;
	}

	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}

	public ShaPasswordEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(ShaPasswordEncoder encoder) {
		this.encoder = encoder;
	}

	public Map<String, Date> getUserLockTime() {
		return userLockTime;
	}

	public void setUserLockTime(Map<String, Date> userLockTime) {
		this.userLockTime = userLockTime;
	}

	/**
	 * Returns the live map itself, so callers share the same lock state that checkIfLocked prunes.
	 */
	public Map<String, Map<String, Date>> getUserIPLockTime() {
		return userIPLockTime;
	}

	public void setUserIPLockTime(Map<String, Map<String, Date>> userIPLockTime) {
		this.userIPLockTime = userIPLockTime;
	}

	public Integer getLocktime() {
		return locktime;
	}

	public void setLocktime(Integer locktime) {
		this.locktime = locktime;
	}

	public String getAdminUsername() {
		return adminUsername;
	}

	public void setAdminUsername(String adminUsername) {
		this.adminUsername = adminUsername;
	}

	public String getAdminPw() {
		return adminPw;
	}

	public void setAdminPw(String adminPw) {
		this.adminPw = adminPw;
	}

	public String getSyscheckUsername() {
		return syscheckUsername;
	}

	public void setSyscheckUsername(String syscheckUsername) {
		this.syscheckUsername = syscheckUsername;
	}

	public String getSyscheckPw() {
		return syscheckPw;
	}

	public void setSyscheckPw(String syscheckPw) {
		this.syscheckPw = syscheckPw;
	}

	public String getControllerUsername() {
		return controllerUsername;
	}

	public void setControllerUsername(String controllerUsername) {
		this.controllerUsername = controllerUsername;
	}

	public String getControllerPw() {
		return controllerPw;
	}

	public void setControllerPw(String controllerPw) {
		this.controllerPw = controllerPw;
	}

	public String getLogreaderUsername() {
		return logreaderUsername;
	}

	public void setLogreaderUsername(String logreaderUsername) {
		this.logreaderUsername = logreaderUsername;
	}

	public String getLogreaderPw() {
		return logreaderPw;
	}

	public void setLogreaderPw(String logreaderPw) {
		this.logreaderPw = logreaderPw;
	}

	public String getAuswertungUsername() {
		return auswertungUsername;
	}

	public void setAuswertungUsername(String auswertungUsername) {
		this.auswertungUsername = auswertungUsername;
	}

	public String getAuswertungPw() {
		return auswertungPw;
	}

	public void setAuswertungPw(String auswertungPw) {
		this.auswertungPw = auswertungPw;
	}

}
