package de.is2.sign.security;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.InetOrgPerson;
import org.springframework.security.ldap.userdetails.InetOrgPersonContextMapper;
import org.springframework.stereotype.Component;

@Component
public class CustomInetOrgPersonContextMapperLDAP extends InetOrgPersonContextMapper {
	@Value("${security.ldap.usernameattribute}")
	private String usernameattribute;

	/**
	 * Creates the user from the directory context. The username is taken from the configured username attribute if present,
	 * the display name falls back to the cn if no displayName is set.
	 *
	 * @param ctx         the directory context for the search
	 * @param username    the username originally passed into the search.
	 * @param authorities the authorities of the user
	 * @return A fully populated user object
	 */
	public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {

		// The Essence copies the standard inetOrgPerson attributes from the entry, so only
		// username, authorities and a missing display name need to be set here.
		InetOrgPerson.Essence person = new InetOrgPerson.Essence(ctx);

		person.setUsername(mapUserName(username, ctx));

		person.setAuthorities(authorities);

		String attr = ctx.getStringAttribute("displayName");
		// A blank displayName is treated like a missing one, so the cn is used whenever
		// displayName is empty or whitespace.
		if (StringUtils.isBlank(attr))
			person.setDisplayName(ctx.getStringAttribute("cn"));

		return person.createUserDetails();
	}

	/**
	 * A blank value in the configured attribute falls back to the name typed at login, so the
	 * result is never blank unless that name was.
	 */
	private String mapUserName(String username, DirContextOperations ctx) {
        String attr = ctx.getStringAttribute(usernameattribute);
        if (StringUtils.isNotBlank(attr))
            return attr;

        return username;
	}

}
