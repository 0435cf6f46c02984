package de.is2.sign.qes.impl.idnow.data;

import lombok.Data;

/**
 * Identity data sent to IDnow when an identification is created.
 */
@Data
public class QESIDnowCreateRequestBody {
	/**
	 * Every value is a plain string, so dates and numbers must be formatted before they are set.
	 */
	private String birthday;
	private String email;
	private String gender;
	private String firstname;
	private String lastname;
	private String mobilephone;
	private String nationality;
	private String birthplace;
	private String street;
	private String streetnumber;
	private String zipcode;
	private String city;
	private String country;
}
