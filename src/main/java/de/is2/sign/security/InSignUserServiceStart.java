/*
 * Answers identity and group questions about the logged-in user, and acts as a Spring Security
 * UserDetailsService by delegating lookups to a configurable default service. Group membership is
 * read either from the authorities of the Authentication in SecurityContextHolder or through
 * SecurityInfo role checks, using the ROLE_INSIGN_GROUP_ prefix. Directory lookups for users and
 * groups are forwarded to LDAPService. The default user service is set through a setter, so
 * loadUserByUsername works only after setDefaultUserService has been called.
 */
package de.is2.sign.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.insign.aufruferdemo.ldapservices.Group;
import de.is2.insign.aufruferdemo.ldapservices.LDAPService;
import de.is2.insign.aufruferdemo.ldapservices.User;
import de.is2.sign.security.core.AutenticatedSSOUser;
import de.is2.sign.security.core.SecurityInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * @see SecurityInfo
 *
 */
public class InSignUserServiceStart implements UserDetailsService {
	private ShaPasswordEncoder encoder;
	/**
	 * Target of loadUserByUsername; it is null until setDefaultUserService is called, and lookups
	 * before that throw NullPointerException.
	 */
	private UserDetailsService defaultUserService;
	@Autowired
	private LDAPService ldapService;
	@Autowired
	private SecurityInfo securityInfo;

	public InSignUserServiceStart() {
		super();
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		return defaultUserService.loadUserByUsername(username);
	}

	/**
	 * 
	 * @return Collection<String> der groupID's
	 */
	public Collection<String> getGroupsOfCurrentUser() {
		// Returns an empty set, not null, when there is no authentication or no authorities;
		// duplicate authority strings collapse into one entry in the HashSet.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Collection<? extends GrantedAuthority> collection = authentication != null ? authentication.getAuthorities() : null;
		HashSet<String> groups = new HashSet<String>();
		if (collection != null) {
			for (GrantedAuthority auth : collection) {
				groups.add(auth.getAuthority());
			}
		}
		return groups;
	}

	/**
	 * Prueft ob der aktuell eingeloggte User in der angegebenen Gruppe (ohne ROLE_INSIGN_GROUP_-Prefix) enthalten ist
	 */
	public boolean isCurrentUserInGroup(String group) {
		Collection<String> cGroups = getGroupsOfCurrentUser();
		for (String grp : cGroups) {
			// The comparison ignores case, so group "sales" matches the authority
			// ROLE_INSIGN_GROUP_SALES; the group argument must be given without the prefix.
			if (grp.equalsIgnoreCase("ROLE_INSIGN_GROUP_" + group)) {
				return true;
			}
		}
		return false;
	}

	public String getGroupWithPrefix() {
		// Unlike the overload below, the user name is appended exactly as returned, without
		// upper-casing.
		return "ROLE_INSIGN_GROUP_" + getNameOfCurrentUser();
	}

	public String getGroupWithPrefix(String user) {
		// Upper-cases the argument, e.g. "abc" gives ROLE_INSIGN_GROUP_ABC; a null user throws
		// NullPointerException.
		return "ROLE_INSIGN_GROUP_" + user.toUpperCase();
	}

	/**
	 * Prueft ob der aktuelle User in der angegebenen Gruppe (ohne ROLE_INSIGN_GROUP_-Prefix) enthalten ist
	 */
	public boolean isUserInGroup(String group) {
		// Unlike isCurrentUserInGroup, the role check is left to SecurityInfo, using the exact
		// prefixed string.
		return securityInfo.isUserinRole("ROLE_INSIGN_GROUP_" + group);
	}

	/**
	 * Liefert den Namen des akuellen Users
	 */
	public String getNameOfCurrentUser() {
		return securityInfo.getUserName();
	}

	/**
	 * Prueft, ob der aktuell eingeloggte User Admin- oder Useradmin-Rechte besitzt.
	 */
	public boolean isCurrentUserAdmin() {
		return securityInfo.isUserinRole("ROLE_INSIGN_ADMIN") || securityInfo.isUserinRole("ROLE_INSIGN_USERADMIN");
	}

	public boolean existsUserWithID(String user) {
		User u = ldapService.getUserbyID(user);
		return u != null;
	}

	public User getUserWithID(String user) {
		return ldapService.getUserbyID(user);
	}

	public Group getGroupWithID(String grp) {
		return ldapService.getGroupbyID(grp);
	}

	/**
	 * Sucht nach Usern zur uebergebenen Eingabe
	 */
	public Set<User> findUser(String input) {
		return ldapService.simpleSearchUser(input);
	}

	/**
	 * Sucht in den Gruppen des derzeitig eingeloggten Benutzers nach Gruppen, die die uebergebene id enthalten
	 */
	public Set<Group> findGroup(String input) {
		Collection<String> groupideen = getGroupsOfCurrentUser();
		Set<Group> groups = new HashSet<Group>();
		for (String id : groupideen) {
			// Only the authority is lower-cased, not the input, so the input must be lower-case to
			// match. Example: authority ROLE_INSIGN_GROUP_SALES with input "sal" yields a Group
			// with long ID INSIGN_GROUP_SALES and short ID SALES.
			if (id.contains("INSIGN_GROUP_") && id.toLowerCase().contains(input)) {
				Group elem = new Group();
				id = id.replace("ROLE_", "");
				elem.setLongID(id);
				elem.setShortID(id.replace("INSIGN_GROUP_", ""));
				groups.add(elem);
			}
		}
		return groups;
	}

	/**
	 * Liefert die vollstaendigen MetaInfos in Form einer HashMap
	 */
	public HashMap<String, Object> getMetaInfoOfCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Requires an authentication in the security context. Returns null when the principal is
		// not an AutenticatedSSOUser or carries no meta info, and an empty map when the meta info
		// cannot be read as a JSON object.
		Object principal = authentication.getPrincipal();
		if (principal instanceof AutenticatedSSOUser) {
			AutenticatedSSOUser user = (AutenticatedSSOUser) principal;
			String meta = user.getMetaInfo();
			if (meta != null) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					return mapper.readValue(meta, new TypeReference<HashMap<String, Object>>() {
					});
				} catch (IOException ex) {
					return new HashMap<String, Object>();
				}
			}
		}
		return null;
	}

	public ShaPasswordEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(ShaPasswordEncoder encoder) {
		this.encoder = encoder;
	}

	public UserDetailsService getDefaultUserService() {
		return defaultUserService;
	}

	public void setDefaultUserService(UserDetailsService defaultUserService) {
		this.defaultUserService = defaultUserService;
	}

}
