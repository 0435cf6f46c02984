package org.springframework.security.ldap.authentication.ad;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;
import org.springframework.util.StringUtils;

/**
 * Active Directory login. Spring's {@link ActiveDirectoryLdapAuthenticationProvider} is final, so
 * this provider holds one and hands the bind, the user search and the mapping of the memberOf
 * groups on to it. Unlike Spring's, a blank search filter keeps the default filter.
 */
public class MyActiveDirectoryLdapAuthenticationProvider implements AuthenticationProvider {

	/**
	 * Setters pass straight through to this instance, so settings apply to the next authenticate
	 * call.
	 */
	private final ActiveDirectoryLdapAuthenticationProvider provider;

	/**
	 * @param domain the domain name (may be blank)
	 * @param url the LDAP url of the domain controller
	 * @param rootDn the root DN (may be blank; then derived from the domain)
	 */
	public MyActiveDirectoryLdapAuthenticationProvider(String domain, String url, String rootDn) {
		this.provider = new ActiveDirectoryLdapAuthenticationProvider(domain, url, rootDn);
	}

	/**
	 * AD sub error codes (locked, expired, ...) become the matching Spring Security exceptions.
	 */
	public void setConvertSubErrorCodesToExceptions(boolean convertSubErrorCodesToExceptions) {
		provider.setConvertSubErrorCodesToExceptions(convertSubErrorCodesToExceptions);
	}

	/**
	 * Filter for the user search; {0} is the user principal name, {1} the user name. Blank keeps
	 * the default (userPrincipalName={0}).
	 */
	public void setSearchFilter(String searchFilter) {
		// Ignoring blank values keeps an empty configured filter from replacing the default.
		if (StringUtils.hasText(searchFilter)) {
			provider.setSearchFilter(searchFilter);
		}
	}

	public void setAuthoritiesMapper(GrantedAuthoritiesMapper authoritiesMapper) {
		provider.setAuthoritiesMapper(authoritiesMapper);
	}

	public void setUserDetailsContextMapper(UserDetailsContextMapper userDetailsContextMapper) {
		provider.setUserDetailsContextMapper(userDetailsContextMapper);
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// Exceptions from the wrapped provider, such as BadCredentialsException, pass through
		// unchanged.
		return provider.authenticate(authentication);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Accepts exactly the authentication types the wrapped provider accepts, which is
		// UsernamePasswordAuthenticationToken.
		return provider.supports(authentication);
	}
}
