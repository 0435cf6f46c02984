package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * A person outside the system who works on a session through a link (token) sent by mail or SMS,
 * in the order given by orderNumber and for the signature roles in roles.
 */
@Entity(name = "externuser")
@Getter
@Setter
public class ExternUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	@Column(length = 500)
	@Size(max = 500)
	private String userid;

	/** Mail address of the extern user. */
	@Column(length = 500)
	@Size(max = 500)
	private String recipient;

	/** Mobile number for SMS (link or password). */
	@Column(length = 500)
	@Size(max = 500)
	private String recipientsms;

	@Column(length = 500)
	@Size(max = 500)
	private String sender;

	@Column(length = 1000)
	@Size(max = 1000)
	private String subject;

	@Column(length = 32000)
	@Size(max = 32000)
	private String text;

	@Column(length = 500)
	@Size(max = 500)
	private String password;

	@Column(length = 500)
	@Size(max = 500)
	private String token;

	private Boolean tokenused = false;

	@Column(length = 32000)
	@Size(max = 32000)
	private String callbackURL;

	@Column(length = 200)
	@Size(max = 200)
	private String roletype;

	/** Signature roles this user signs for. */
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> roles = new HashSet<String>();

	/**
	 * Boxed with no default, so it is null until set, and the order of extern users rests on it.
	 */
	private Integer orderNumber;

	private Boolean sendEmails = true;

	/**
	 * The only Boolean flag here without a default; it stays null until set, so unboxing it
	 * unchecked throws a NullPointerException.
	 */
	private Boolean vorgangfertig;

	private Boolean syncedit = false;

	private Boolean singleSignOnEnabled = false;

	/**
	 * Primitive, so never null in memory, unlike the Boolean flags above.
	 */
	private boolean dsgvoAbfrage = false;

	private boolean dsgvoDeclined = false;

	@Column(length = 500)
	@Size(max = 500)
	private String springSessionID;
}
