/*
 * Authenticates logins against Active Directory when security.ad.url is not blank; when it is
 * blank, every request is declined. init runs after injection and again on each property reload.
 * It builds a list of rules that map sets of AD groups to sets of role names, and a delegate
 * provider whose anonymous authorities mapper reads that list. authenticate and supports pass work
 * to the delegate when it exists, log the outcome, and replace unexpected exceptions with a
 * generic one. MappingSpec holds one rule as two sets of trimmed names.
 */
package de.is2.sign.security;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.ldap.authentication.ad.MyActiveDirectoryLdapAuthenticationProvider;
import org.springframework.stereotype.Component;

/**
 *         MS Active Directory. Configurable as datasource.
 */
@Component
public class ConfigurableActiveDirectoryLdapAuthenticationProvider implements AuthenticationProvider, PropertyReloadingWatcher {

    /**
     * Domain configuration.
     */
    @Value("${security.ad.domain}")
    private String domain;

    /**
     * Url configuration.
     */
    @Value("${security.ad.url}")
    private String url;

    /**
     * Root DN configuration.
     */
    @Value("${security.ad.rootdn}")
    private String rootdn;

    /**
     * Handed to the delegate through setSearchFilter in init.
     */
    @Value("${security.ad.search}")
    private String searchFilter;

    /**
     * Comma-separated AD group names whose members get ROLE_INSIGN_ADMIN; the list is split and
     * trimmed by toHashSet.
     */
    @Value("${security.ad.admingroups}")
    private String admingroups;

    /**
     * Comma-separated AD group names whose members get ROLE_INSIGN_USER.
     */
    @Value("${security.ad.usergroups}")
    private String usergroups;

    /**
     * Comma-separated AD group names whose members get ROLE_INSIGN_USERADMIN.
     */
    @Value("${security.ad.useradmingroups}")
    private String useradmingroups;

    // Format: ADGROUP=ROLE_A,ROLE_B;ADGROUP2=ROLE_C
    @Value("${security.ad.groupmappings}")
    private String groupmappings;

    /**
     * Splits the groupmappings field on ';' and then each entry on '='. Only entries that split
     * into exactly two parts become a MappingSpec; every other entry is logged as an error and
     * skipped. Example: "G1=ROLE_A;G2" keeps G1 ==> ROLE_A and logs one error for "G2". An empty
     * field also logs one error, because "" splits into a single part. "A=" splits into one part
     * as well, since split drops trailing empty strings, while "=B" is kept and gets an empty AD
     * set.
     */
    public List<MappingSpec> toMappingSpec(String speclist) {
        ArrayList<MappingSpec> mappings = new ArrayList<MappingSpec>();

        String[] grpmaplist = groupmappings.split(";");
        for (String grpmapentry : grpmaplist) {
            if (grpmapentry.split("=").length == 2)
                mappings.add(new MappingSpec(grpmapentry));
            else
                Log.jlog.error("Invalid security.ad.groupmappings");
        }

        return mappings;
    }

    /**
     * Null while AD is disabled. In that state authenticate returns null and supports returns
     * false.
     */
    private MyActiveDirectoryLdapAuthenticationProvider ad;


    @Autowired
    private CustomInetOrgPersonContextMapperActiveDirectory customInetOrgPersonContextMapper;

    /**
     * Starts from the configured rules and then appends the three fixed group lists, so a user in
     * a usergroups group gets ROLE_INSIGN_USER. A blank url sets ad to null, so after a reload the
     * provider may switch from on to off or back.
     */
    @PostConstruct
    public void init() {
        if (StringUtils.isNotBlank(url)) {
            Log.jlog.info("Active Directory integration enabled url:" + url + " rootdn:" + rootdn + " domain:" + domain);
            final List<MappingSpec> mappings = toMappingSpec(groupmappings);
            // An empty property gives an empty AD set, and that rule then matches no group.
            mappings.add(new MappingSpec(usergroups, "ROLE_INSIGN_USER"));
            mappings.add(new MappingSpec(admingroups, "ROLE_INSIGN_ADMIN"));
            mappings.add(new MappingSpec(useradmingroups, "ROLE_INSIGN_USERADMIN"));
            for (MappingSpec m : mappings) {
                Log.jlog.info("Active Directory mapping: " + m.toString());
            }
            // Active Directory configuration
            this.ad = new MyActiveDirectoryLdapAuthenticationProvider(domain, url, rootdn);
            this.ad.setConvertSubErrorCodesToExceptions(true);
            this.ad.setSearchFilter(searchFilter);
            // For each authority the delegate reports, this adds the roles of every rule whose AD
            // set contains the authority's name. Example: with the rule G1 ==> ROLE_A and the
            // authority G1, the result holds ROLE_A and ROLE_G1. roles is a list, so a role
            // granted by two rules appears twice.
            this.ad.setAuthoritiesMapper(new GrantedAuthoritiesMapper() {
                @Override
                public Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities) {
                    Collection<GrantedAuthority> roles = new ArrayList<GrantedAuthority>();
                    for (GrantedAuthority authority : authorities) {
                        for (MappingSpec m : mappings) {
                            // The match is exact and case-sensitive, because it is a HashSet
                            // lookup of the name as the delegate reports it.
                            if (m.getActivedir().contains(authority.getAuthority())) {
                                roles.addAll(m.toInSignAuthorities());
                            }
                        }

                        // map also as-is: an AD group named like an inSign role becomes ROLE_<group>
                        roles.add(new SimpleGrantedAuthority("ROLE_" + authority.getAuthority()));
                    }
                    {
                        //Debug erzeugen
                        final ArrayList<String> rolesstr = new ArrayList<String>();
                        // The role names are collected and joined even when debug logging is off.
                        for (GrantedAuthority role : roles) {
                            rolesstr.add(role.toString());
                        }
                        Log.jlog.debug("AD user authorities: " + StringUtils.join(rolesstr, ","));
                    }
                    return roles;
                }
            });
            // The context mapper builds the resulting user details and sets their username from
            // the configured AD attribute.
            this.ad.setUserDetailsContextMapper(customInetOrgPersonContextMapper);
        } else {
            Log.jlog.info("Active Directory integration disabled");
            this.ad = null;
        }
    }

    /**
     * Splits on commas, drops blank pieces and trims the rest, and duplicates collapse. Example: "
     * A, ,B,A" gives {A, B}, and an empty string gives an empty set.
     */
    protected HashSet<String> toHashSet(final String val) {
        HashSet<String> ret = new HashSet<String>();
        for (String e : Arrays.asList(val.split(","))) {
            if (StringUtils.isNotBlank(e))
                ret.add(e.trim());
        }
        return ret;
    }

    /**
     * A null result, whether because AD is disabled or the delegate returned null, lets the next
     * provider in a ProviderManager try. An AuthenticationException is logged with its cause chain
     * and rethrown unchanged. Any other exception is logged the same way and replaced by an
     * InternalAuthenticationServiceException that has a fixed message and no cause attached.
     */
    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
        try {
            final Authentication result = (this.ad != null) ? this.ad.authenticate(authentication) : null;

            if (result != null) {
                Log.jlog.debug("AD auth for [" + authentication.getName() + "] ==> success.");
            } else {
                Log.jlog.debug("AD auth for [" + authentication.getName() + "] ==> failed.");
            }
            return result;
        } catch (final AuthenticationException ex) {
            Throwable exp = ex;
            StringBuilder msg = new StringBuilder();
            // The do-while records the top exception even when it has no cause. Example: "Bad
            // credentials" caused by "timeout" gives "Bad credentials;timeout;".
            do {
                msg.append(exp.getLocalizedMessage() + ";");
                exp = exp.getCause();
            } while (exp != null);
            Log.jlog.debug("AD auth for [" + authentication.getName() + "] ==> failed: " + msg.toString());
            throw ex;
        } catch (Exception ex) {
            Throwable exp = ex;
            StringBuilder msg = new StringBuilder();
            do {
                msg.append(exp.getLocalizedMessage() + ";");
                exp = exp.getCause();
            } while (exp != null);
            Log.jlog.debug("AD auth for [" + authentication.getName() + "] ==> failed: " + msg.toString());
            throw new InternalAuthenticationServiceException("internal authentication error");
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Returns false while disabled, so a ProviderManager skips this provider.
        return (this.ad != null) ? this.ad.supports(authentication) : false;
    }

    @Override
    public void propertiesRealoded() {
        // Reruns init so the rules and the delegate are rebuilt from the current field values.
        init();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns null when AD integration is disabled.
     */
    public MyActiveDirectoryLdapAuthenticationProvider getAd() {
        return ad;
    }

    /**
     * One rule: membership in any group of activedir grants every role in insign. It is an inner
     * class so its string constructors can call the outer toHashSet, which means each instance
     * needs an enclosing provider. equals compares both sets, and canEqual keeps equality
     * symmetric when a subclass is involved.
     */
    public class MappingSpec {
        @Getter
        final HashSet<String> activedir;
        @Getter
        final HashSet<String> insign;

        public MappingSpec(String adspec, String insignspec) {
            this(toHashSet(adspec), toHashSet(insignspec));
        }

        /**
         * The spec must contain exactly one '='; without one, index 1 throws
         * ArrayIndexOutOfBoundsException, which is why toMappingSpec checks first. Example:
         * "G1,G2=ROLE_A" gives activedir {G1, G2} and insign {ROLE_A}.
         */
        public MappingSpec(String spec) {
            this(toHashSet(spec.split("=")[0]), toHashSet(spec.split("=")[1]));
        }

        @Override
        public String toString() {
            return StringUtils.join(activedir, ",") + "==>" + StringUtils.join(insign, ",");
        }

        /**
         * Role names are wrapped unchanged and no ROLE_ prefix is added, so the prefix has to be
         * written in the configuration, as the format comment shows. Roles come out in HashSet
         * iteration order.
         */
        public Collection<? extends GrantedAuthority> toInSignAuthorities() {
            ArrayList<SimpleGrantedAuthority> ret = new ArrayList<SimpleGrantedAuthority>();
            final Iterator<String> it = insign.iterator();
            while (it.hasNext()) {
                final String role = it.next();
                ret.add(new SimpleGrantedAuthority(role));
            }

            return ret;
        }

        @ConstructorProperties({"activedir", "insign"})
        public MappingSpec(HashSet<String> activedir, HashSet<String> insign) {
            this.activedir = activedir;
            this.insign = insign;
        }

        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MappingSpec)) return false;
            final MappingSpec other = (MappingSpec) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$activedir = this.getActivedir();
            final Object other$activedir = other.getActivedir();
            if (this$activedir == null ? other$activedir != null : !this$activedir.equals(other$activedir)) return false;
            final Object this$insign = this.getInsign();
            final Object other$insign = other.getInsign();
            if (this$insign == null ? other$insign != null : !this$insign.equals(other$insign)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof MappingSpec;
        }

        /**
         * Combines the two set hashes with multiplier 59 and uses 43 for a null set, so specs that
         * are equal have equal hash codes.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $activedir = this.getActivedir();
            result = result * PRIME + ($activedir == null ? 43 : $activedir.hashCode());
            final Object $insign = this.getInsign();
            result = result * PRIME + ($insign == null ? 43 : $insign.hashCode());
            return result;
        }
    }
}
