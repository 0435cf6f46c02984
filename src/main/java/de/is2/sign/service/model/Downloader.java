/*
 * Stores, one row per recipient, the user name and password for downloading a session's documents,
 * along with the mail or SMS that delivers them. Lombok generates only getters and setters, so
 * instances compare by identity.
 */
package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * Access data for downloading the documents of a session (user name and password) and the mail or
 * SMS that hands them to the recipient.
 */
@Entity(name = "downloader")
@Getter
@Setter
public class Downloader implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * The session is referenced by its id string, not by a mapped relation to the session entity.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String sessionid;

	@Column(length = 500)
	@Size(max = 500)
	private String username;

	@Column(length = 32000)
	@Size(max = 32000)
	private String password;

	@Column(length = 200)
	@Size(max = 200)
	private String role;

	@Column(length = 500)
	@Size(max = 500)
	private String sender;

	@Column(length = 500)
	@Size(max = 500)
	private String recipientMail;

	@Column(length = 500)
	@Size(max = 500)
	private String recipientMailcc;

	@Column(length = 500)
	@Size(max = 500)
	private String recipientSMS;

	@Column(length = 500)
	@Size(max = 500)
	private String salutation;

	@Column(length = 1000)
	@Size(max = 1000)
	private String subject;

	@Column(length = 32000)
	@Size(max = 32000)
	private String text;

	@Column(length = 32000)
	@Size(max = 32000)
	private String note;

	/**
	 * Defaults to false for objects created in code; as a Boolean it can still be set to null.
	 */
	private Boolean sendPwMail = false;
}
