package de.is2.sign.service.model.nonpersist;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Personal data and state of the qualified electronic signature (QES) or video identification of
 * a session; stored as JSON in {@link de.is2.sign.service.model.QESData}. Field names match
 * JSONQESConfig, which is mapped onto it.
 */
@Data
public class QESDataContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	/** "qes", "ident" or "none". */
	private String type;
	/** Name of the QES provider in use. */
	private String provider;
	/** True while the session is at the QES provider. */
	private Boolean inQes;
	/** Link to start the QES at the provider. */
	private String qesStartLink;
	/** Outcome reported by the provider: success and its message. */
	private Boolean success;
	private String message;
	/**
	 * Renaming any of these fields breaks the mapping from JSONQESConfig and the reading of JSON
	 * already stored.
	 */
	private String username;
	private String password;
	private String firstNames;
	private String lastNames;
	private String gender;
	/**
	 * Because birthday is a Date, its JSON form depends on the mapper's date settings.
	 */
	private Date birthday;
	private String placeOfBirth;
	private String nationality;
	private String email;
	private String mobilePhone;
	private String street;
	private String streetNumber;
	private String zipCode;
	private String city;
	private String country;
}
