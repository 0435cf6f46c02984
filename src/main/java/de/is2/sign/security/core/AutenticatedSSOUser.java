/*
 * Carries a single sign-on login as a Spring Security user. Besides name, password and
 * authorities, it holds seven strings that are set once in the constructor and only read back
 * through getters.
 */
package de.is2.sign.security.core;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A user logged in by single sign-on, with the person data, the customizing and the meta information
 * (JSON) handed over by the calling system.
 */
public class AutenticatedSSOUser extends User {

	private static final long serialVersionUID = 1L;

	private final String cn;
	private final String title;
	private final String mail;
	private final String sn;
	private final String phone;
	private final String usercustomizing;
	private final String metaInfo;

	/**
	 * The argument order differs from the field order: cn comes second, before password, and
	 * authorities come before the customizing and the meta information, so positional calls must
	 * keep this order.
	 */
	public AutenticatedSSOUser(String username, String cn, String password, String title, String mail, String sn, String phone,
			Collection<? extends GrantedAuthority> authorities, String usercustomizing, String metaInfo) {
		// The three-argument User constructor marks the account enabled, unexpired, unlocked and
		// with unexpired credentials. It rejects a null or empty username and a null password with
		// IllegalArgumentException.
		super(username, password, authorities);
		this.cn = cn;
		this.title = title;
		this.mail = mail;
		this.sn = sn;
		this.phone = phone;
		this.usercustomizing = usercustomizing;
		this.metaInfo = metaInfo;
	}

	public String getCn() {
		return cn;
	}

	public String getTitle() {
		return title;
	}

	public String getMail() {
		return mail;
	}

	public String getSn() {
		return sn;
	}

	public String getPhone() {
		return phone;
	}

	public String getUsercustomizing() {
		return usercustomizing;
	}

	public String getMetaInfo() {
		return metaInfo;
	}
}
