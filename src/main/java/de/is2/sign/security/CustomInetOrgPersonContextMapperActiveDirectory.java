/*
 * Context mapper for the Active Directory provider that builds an InetOrgPerson from the directory
 * entry and the given authorities, but takes the username from the attribute named by
 * security.ad.usernameattribute.
 */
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
public class CustomInetOrgPersonContextMapperActiveDirectory extends InetOrgPersonContextMapper {

    @Value("${security.ad.usernameattribute}")
    private String usernameattribute;

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
        final InetOrgPerson.Essence p = new InetOrgPerson.Essence(ctx);
        p.setUsername(mapUserName(username, ctx));
        p.setAuthorities(authorities);
        return p.createUserDetails();
    }

    /**
     * Falls back to the login name when the attribute is missing or blank. Example: with the
     * property set to mail and an entry that holds a mail value, that value becomes the username;
     * an entry without one keeps the name typed at login.
     */
    private String mapUserName(String username, DirContextOperations ctx) {
        final String attr = ctx.getStringAttribute(usernameattribute);
        if (StringUtils.isNotBlank(attr)) {
            return attr;
        } else {
            return username;
        }
    }
}
