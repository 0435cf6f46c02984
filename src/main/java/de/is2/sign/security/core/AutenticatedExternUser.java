package de.is2.sign.security.core;

import de.is2.sign.service.model.ExternTokenData;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * An extern user (the customer side of a session), logged in by the token of the session it works on.
 */
public class AutenticatedExternUser extends User {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept with the principal so the token data of the session stays at hand after login; it is
	 * stored as given, null included.
	 */
	private final ExternTokenData externTokenData;

	public AutenticatedExternUser(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities,
			ExternTokenData externTokenData) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
		this.externTokenData = externTokenData;
	}

	public ExternTokenData getExternTokenData() {
		return externTokenData;
	}
}
