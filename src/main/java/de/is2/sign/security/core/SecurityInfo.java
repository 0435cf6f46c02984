/*
 * Reads the current thread's Spring Security context and exposes the logged-in principal in
 * several typed forms, plus values derived from it. Each typed getter checks the context, the
 * authentication and the principal in turn, and returns null as soon as one is missing or the
 * principal is of another type. The string getters build on getInetOrgPerson and fall back to an
 * empty string. Role checks compare authority names exactly, and getUserName falls back to
 * "guest". The bean keeps no fields, so one singleton can serve every thread.
 */
package de.is2.sign.security.core;

import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.ldap.userdetails.InetOrgPerson;
import org.springframework.security.ldap.userdetails.LdapUserDetailsImpl;
import org.springframework.security.ldap.userdetails.Person;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class SecurityInfo {

	public InetOrgPerson getInetOrgPerson() {
		SecurityContext context = SecurityContextHolder.getContext();
		if (context == null || context.getAuthentication() == null)
			return null;

		if (context.getAuthentication().getPrincipal() == null)
			return null;

		if (!(context.getAuthentication().getPrincipal() instanceof InetOrgPerson))
			return null;

		InetOrgPerson principal = (InetOrgPerson) context.getAuthentication().getPrincipal();
		return principal;
	}

	/**
	 * In Spring Security LDAP, InetOrgPerson extends Person, so InetOrgPerson principals are
	 * returned here as well.
	 */
	public Person getPerson() {
		SecurityContext context = SecurityContextHolder.getContext();
		if (context == null || context.getAuthentication() == null)
			return null;

		if (context.getAuthentication().getPrincipal() == null)
			return null;

		if (!(context.getAuthentication().getPrincipal() instanceof Person))
			return null;

		Person principal = (Person) context.getAuthentication().getPrincipal();
		return principal;
	}
	
	public AutenticatedExternUser getExternUSER(){
		SecurityContext context = SecurityContextHolder.getContext();
		if (context == null || context.getAuthentication() == null)
			return null;

		if (context.getAuthentication().getPrincipal() == null)
			return null;

		if (!(context.getAuthentication().getPrincipal() instanceof AutenticatedExternUser))
			return null;

		return (AutenticatedExternUser) context.getAuthentication().getPrincipal();
		
	}

	/**
	 * Matches only principals that are Spring's User class or one of its subclasses.
	 * LdapUserDetailsImpl principals are not Users, so they give null here.
	 */
	public User getUserDetails() {
		SecurityContext context = SecurityContextHolder.getContext();
		if (context == null || context.getAuthentication() == null)
			return null;

		if (context.getAuthentication().getPrincipal() == null)
			return null;

		if (!(context.getAuthentication().getPrincipal() instanceof User))
			return null;

		User principal = (User) context.getAuthentication().getPrincipal();
		return principal;
	}
	
	/**
	 * Person and InetOrgPerson both extend LdapUserDetailsImpl, so this also returns those
	 * principals.
	 */
	public LdapUserDetailsImpl getLDAPUserDetails() {
		SecurityContext context = SecurityContextHolder.getContext();
		if( (context==null)  ||  ( context.getAuthentication() ==null))return null;
		if (context.getAuthentication().getPrincipal() == null)return null;

		if (!(context.getAuthentication().getPrincipal() instanceof LdapUserDetailsImpl))return null;

		LdapUserDetailsImpl principal = (LdapUserDetailsImpl) context.getAuthentication().getPrincipal();		
		return principal;
	}	

	public String getUserCN() {
		InetOrgPerson inetOrgPerson = getInetOrgPerson();
		
		// Only the first of possibly several cn values is returned. A null or empty cn array gives
		// an empty string.
		if (inetOrgPerson != null  &&  inetOrgPerson.getCn() != null && inetOrgPerson.getCn().length > 0) {
			String cnRet = inetOrgPerson.getCn()[0];
			return cnRet;
		}

		return "";
	}
	
	public String getUserEMail() {
		InetOrgPerson inetOrgPerson = getInetOrgPerson();
		if (inetOrgPerson != null && inetOrgPerson.getMail() != null ) 
			return inetOrgPerson.getMail();

		return "";
	}

	public String getUserDisplayName() {
		InetOrgPerson inetOrgPerson = getInetOrgPerson();
		if (inetOrgPerson != null && inetOrgPerson.getDisplayName() != null ) 
			return inetOrgPerson.getDisplayName();
		return "";
	}

	public String getUserMobile() {
		InetOrgPerson inetOrgPerson = getInetOrgPerson();
		if (inetOrgPerson != null && inetOrgPerson.getMobile() != null ) 
			return inetOrgPerson.getMobile();
		return "";
	}
	
	/**
	 * The match is exact and case-sensitive on the whole authority string, so "ROLE_INSIGN_USER"
	 * does not match "role_insign_user". A missing context, authentication or authority collection
	 * gives false.
	 */
	public boolean isUserinRole(String role){
		SecurityContext context = SecurityContextHolder.getContext();

		Authentication authentication = null;
		if (context != null)
			authentication = context.getAuthentication();

		Collection<? extends GrantedAuthority> authorities = null;
		if (authentication != null)
			authorities = authentication.getAuthorities();

		if (authorities != null) {

			for (GrantedAuthority auth : authorities) {
				if (auth.getAuthority().equals(role))
					return true;

			}
		}

		return false;		
	}

	public boolean isUserAController() {
		return isUserinRole("ROLE_INSIGN_CONTROLLER");
	}

	/**
	 * True for holders of the user role or the extern-user role. The controller role alone does
	 * not count.
	 */
	public boolean isRegularUser() {
		return isUser() || isExternUser();
	}
	
	public boolean isExternUser() {
		return isUserinRole("ROLE_INSIGN_EXTERNUSER");
	}

	public boolean isUser() {
		return isUserinRole("ROLE_INSIGN_USER");
	}
	
	public boolean isExternUserAutenticated4Session( String sessionid)
	{
		// The principal must have the extern-user role and be an AutenticatedExternUser whose
		// token data holds exactly this session id. Because equals(null) is false, a null
		// sessionid argument always gives false.
		if (isUserinRole("ROLE_INSIGN_EXTERNUSER") && getExternUSER()!=null &&  getExternUSER().getExternTokenData().getSessionid().equals(sessionid))
			return true;
		return false;		
	}
	
	public String getUserName() {
		SecurityContext context = SecurityContextHolder.getContext();
		String username = "guest";

		if (context == null || context.getAuthentication() == null)
		return username;

	if (context.getAuthentication().getPrincipal() == null)
		return username;

	// The User type is tried before the LDAP type. If the principal is neither, "guest" is kept
	// even though someone is authenticated. The result is lowercased, so "Admin" becomes "admin".
	if (getUserDetails() != null)
		username = getUserDetails().getUsername();
	else if (getLDAPUserDetails() != null) {
		username = getLDAPUserDetails().getUsername();
		}

	return username.toLowerCase();
	}

	/**
	 * Being static, this can be called without the bean. It returns an empty string when there is
	 * no authentication or the principal is not an AutenticatedSSOUser.
	 */
	public static String getStylesOfCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if(authentication != null && authentication.getPrincipal() instanceof AutenticatedSSOUser) {
			AutenticatedSSOUser user = (AutenticatedSSOUser) authentication.getPrincipal();
			return  user.getUsercustomizing();
		}
		return "";
	}

}
