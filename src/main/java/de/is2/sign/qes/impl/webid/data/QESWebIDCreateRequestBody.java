package de.is2.sign.qes.impl.webid.data;

import lombok.Data;

/**
 * Form fields sent to WebID when an identification or signing action is created.
 */
@Data
public class QESWebIDCreateRequestBody {
	/**
	 * Every value is a string, including dob and the flag agb_confirm.
	 */
	private String user_action_type;
	private String dob;
	private String email;
	private String gender;
	private String firstname;
	private String lastname;
	private String cell;
	private String user_ip;
	private String street;
	private String street_nr;
	private String zip;
	private String city;
	private String country;
	private String customer_nr;
	private String customer_passwd;
	private String transaction_id;
	private String form_controller_action;
	private String agb_confirm;
}
