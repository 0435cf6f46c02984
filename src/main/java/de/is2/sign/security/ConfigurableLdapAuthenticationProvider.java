/*
 * Authenticates logins with an LDAP bind when security.ldap.serverurl is not blank; when it is
 * blank, every request is declined. init runs after injection and on each property reload. It
 * builds an LdapAuthenticationProvider from a bind authenticator and a group-based authorities
 * populator. The authenticator finds the user's entry through a filter search, and the populator
 * turns the user's groups into ROLE_ authorities. authenticate and supports pass work to that
 * provider when it exists; authenticate logs the outcome and hides the detail of service errors.
 */
package de.is2.sign.security;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.stereotype.Component;

/**
 *         Simple LDAP. Configurable as datasource.
 */
@Component
public class ConfigurableLdapAuthenticationProvider implements AuthenticationProvider, PropertyReloadingWatcher {

    /**
     * Url configuration.
     */
    @Value("${security.ldap.serverurl}")
    private String ldapUrl;

    @Value("${security.ldap.usersearchbase}")
    private String userSearchBase;

    @Value("${security.ldap.usersearchfilter}")
    private String userSearchFilter;

    @Value("${security.ldap.userdnpattern}")
    private String userDnPattern;

    @Value("${security.ldap.groupsearchbase}")
    private String groupSearchBase;

    /**
     * In Spring's populator, {0} in this filter is replaced by the user's DN and {1} by the
     * username.
     */
    @Value("${security.ldap.groupsearchfilter}")
    private String groupSearchFilter;

    /**
     * The value of this attribute on each found group becomes a role name; Spring's populator
     * converts it to upper case by default.
     */
    @Value("${security.ldap.grouproleattribute}")
    private String groupRoleAttribute;

    @Autowired
    private CustomInetOrgPersonContextMapperLDAP customInetOrgPersonContextMapper;

    /**
     * Null while LDAP is disabled, which makes authenticate return null and supports return false.
     */
    private LdapAuthenticationProvider provider;

    @PostConstruct
    public void init() {
        if (StringUtils.isNotBlank(ldapUrl)) {
            Log.jlog.info("LDAP integration enabled. Url: " + ldapUrl);
            // authenticator(), userSearch() and populator() each call contextSource(), so three
            // separate context sources are built for the same URL.
            this.provider = new LdapAuthenticationProvider(authenticator(), populator());
            this.provider.setUserDetailsContextMapper(customInetOrgPersonContextMapper);
            // An unknown user is reported as BadCredentialsException, not
            // UsernameNotFoundException, so it looks the same as a wrong password.
            this.provider.setHideUserNotFoundExceptions(true);
        } else {
            Log.jlog.info("LDAP integration disabled");
            this.provider = null;
        }
    }

    private BindAuthenticator authenticator() {
        BindAuthenticator authenticator = new BindAuthenticator(contextSource()) {
            @Override
            protected void handleBindException(String userDn, String username, Throwable cause) {
                super.handleBindException(userDn, username, cause);
                if (cause.getMessage().contains("account was permanently locked")) {
                    throw new LockedException(messages.getMessage("LdapAuthenticationProvider.locked",
                            "User account is locked"), cause);
                } else if (cause.getMessage().contains("password end time reached")) {
                    throw new AccountExpiredException(messages.getMessage("LdapAuthenticationProvider.expired",
                            "User account has expired"), cause);
                }
            }
        };
        authenticator.setUserSearch(userSearch());
        return authenticator;
    }

    private DefaultLdapAuthoritiesPopulator populator() {
        DefaultLdapAuthoritiesPopulator populator = new DefaultLdapAuthoritiesPopulator(contextSource(),
                groupSearchBase);
        populator.setGroupSearchFilter(groupSearchFilter);
        populator.setGroupRoleAttribute(groupRoleAttribute);
        // Example: a group attribute value admins becomes ROLE_ADMINS.
        populator.setRolePrefix("ROLE_");
        return populator;
    }

    private FilterBasedLdapUserSearch userSearch() {
        return new FilterBasedLdapUserSearch(userSearchBase, userSearchFilter,
                contextSource());
    }

    private DefaultSpringSecurityContextSource contextSource() {
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(
                ldapUrl);
        // The context source is created outside the Spring container, so its setup has to be
        // finished by hand before it is used.
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    /**
     * A null result, when LDAP is disabled or the provider returns null, lets other providers try.
     * On failure the cause chain is logged. An AuthenticationServiceException is replaced by a new
     * one with a fixed message and no cause, and other authentication failures are rethrown
     * unchanged. Exceptions that are not AuthenticationExceptions are not caught here.
     */
    @Override
    public Authentication authenticate(final Authentication authentication)
            throws AuthenticationException {
        try {
            final Authentication result =
                    (this.provider != null) ? this.provider.authenticate(authentication) : null;

            if (result != null) {
                Log.jlog.debug("LDAP auth for [" + authentication.getName() + "] ==> success.");
            } else {
                Log.jlog.debug("LDAP auth for [" + authentication.getName() + "] ==> failed.");
            }
            return result;
        } catch (final AuthenticationException ex) {
            Throwable exp = ex;
            StringBuilder msg = new StringBuilder();
            do {
                msg.append(exp.getLocalizedMessage() + ";");
                exp = exp.getCause();
            } while (exp != null);
            Log.jlog.debug("LDAP auth for [" + authentication.getName() + "] ==> failed: " + msg);
            if (ex instanceof AuthenticationServiceException) {
                throw new AuthenticationServiceException("internal authentication error");
            }
            throw ex;
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return (this.provider != null) && this.provider.supports(authentication);
    }

    @Override
    public void propertiesRealoded() {
        // Reruns init so the provider is rebuilt from the current field values, or set to null.
        init();
    }

    public String getLdapUrl() {
        return ldapUrl;
    }

    public LdapAuthenticationProvider getProvider() {
        return provider;
    }
}
