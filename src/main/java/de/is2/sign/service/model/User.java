package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of inSign (caller-side user id, stored trimmed and lower case) with profile data given
 * by single sign on and the paired mobile devices.
 */
@Entity(name = "userstable")
@Getter
@Setter
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Unique column, so a second row with the same id fails on insert.
	 */
	@Column(length = 500, unique = true)
	@Size(max = 500)
	private String id;

	@Column(length = 500)
	@Size(max = 500)
	private String fullName;

	@Column(length = 500)
	@Size(max = 500)
	private String surname;

	@Column(length = 200)
	@Size(max = 200)
	private String title;

	@Column(length = 200)
	@Size(max = 200)
	private String phone;

	@Column(length = 500)
	@Size(max = 500)
	private String email;

	@Column(length = 20)
	@Size(max = 20)
	private String language;

	@Column(length = 500)
	@Size(max = 500)
	private String customizing;

	/** Comma separated role names. */
	@Column(length = 5000)
	@Size(max = 5000)
	private String roles;

	@Column(length = 10000)
	@Size(max = 10000)
	private String metaInfo;

	/** Encoded SSO token; the plain token is only handed to the caller. */
	@Column(length = 500)
	@Size(max = 500)
	private String ssotoken;

	/**
	 * Cascade ALL with orphan removal: saving a user saves its devices, and a device taken out of
	 * this set is deleted; the set is loaded with every user.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private Set<Mobile> mobileListe = new HashSet<Mobile>();

	@Override
	public String toString() {
		// Leaves out ssotoken, roles, metaInfo and the device set, so printing a user never prints
		// the token.
		return "User(dbid=" + dbid + ", id=" + id + ", fullName=" + fullName + ", language=" + language + ")";
	}
}
