/*
 * JPA entity holding preset values for a new session: display name, callback URL, mail recipients,
 * mail subject and body templates, the user's identity, and optional feature switches. Lombok
 * generates getters, setters and toString for all fields. Most string lengths are bounded twice,
 * by bean validation @Size and by the column length, with matching limits.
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
import lombok.ToString;

/**
 * toString includes every field, even the mail bodies of up to 50000 characters each.
 */
@Getter
@Setter
@ToString
@Entity
public class InitialSessionConfiguration implements Serializable{
	private static final long serialVersionUID = 1L;
	@Id @GeneratedValue
	private Long dbid;
	// DB Session Attribute
	@Size(max = 500)  @Column(length =  500)
	private String displayname;
	/**
	 * callbackURL allows 32000 characters, far more than the 500 allowed for the name and address
	 * fields.
	 */
	@Size(max = 32000)  @Column(length =  32000)
	private String callbackURL;
	
	@Size(max = 500)  @Column(length =  500)
	private String emailEmpfaenger;
	@Size(max = 500)  @Column(length =  500)
	private String emailEmpfaengerKopie;

	//Session Config Attribute

	/** "{{doctitles}} zum Lesen und Unterzeichnen". */
	@Size(max = 2000)  @Column(length =  2000)
	private String zuLesendeEmailBetreff;
	/** "{{doctitles}} zum Lesen und Unterzeichnen für {{recipient-name}}. */
	@Size(max = 50000)  @Column(length =  50000)
	private String zuLesendeEmailInhalt;
	/** "Ihr {{doctitles}} wurde unterzeichnet". */
	@Size(max = 2000)  @Column(length =  2000)
	private String unterschriebenEmailBetreff;
	/** "{{doctitles}} wurde am {{unterschriebenamdate}} digital unterzeichnet". */
	@Size(max = 50000)  @Column(length =  50000)
	private String unterschriebenEmailInhalt;

	
	@Size(max = 500)  @Column(length =  500)
	private String foruser;
	@Size(max = 500)  @Column(length =  500)
	private String userFullName;
	@Size(max = 500)  @Column(length =  500)
	private String userEmail;
	
	@Column @Getter
	private Boolean uploadEnabled;
	@Column
	private Boolean photoUploadEnabled;

	@Column
	private String nameDesBeratenenKunden;

	@Size(max = 50000)  @Column(length =  50000)
	private String externalPropertiesURL;
	
	/**
	 * The boxed Boolean switches stay null when unset rather than false, so readers must handle
	 * null before unboxing.
	 */
	@Column
	private Boolean smsVersandEnabled;
	/** optional vom Berater vorausgewählt, aber muss nicht gesetzt sein. */
	@Column
	private Boolean embedBiometricData;
}
