package de.is2.insign.javapi;

import java.io.Serializable;

/**
 * <B>External User contact</B> <BR>
 * Stores data about a single external user involved in the signing process
 */
public class InsignExternUser implements Serializable
{

	/**
	 * Defaults to "owner" until set, so a user built with either constructor that takes no role
	 * type keeps this value. The full constructor overwrites it, with null if null is passed.
	 */
	private String roletype = "owner";


	public String getRoletype() {
		return roletype;
	}

	public void setRoletype(String roletype) {
		this.roletype = roletype;
	}

	/**
	 * Boxed Integer that starts at 0. It can still be set to null, so callers that unbox it must
	 * allow for that.
	 */
	private Integer orderNumber = 0;
	

	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}

	/**
	 * Static accessor for the serialization version id. Changing the constant below breaks
	 * deserialization of instances written with the old value.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	private static final long serialVersionUID = 1L;
	private String recipient;
	private String recipientcc;
	private String recipientsms;
	private String sender;
	private String subject;
	private String text;
	private String salutation;
	private String note;
	private String password;
	/**
	 * The array passed in is stored and returned as the same reference, so changes made by the
	 * caller after setting show up in this object.
	 */
	private String[] roles;
	private boolean sendEmails;
	private boolean singleSignOnEnabled;
	private boolean sendSMS;
    private String callBackURL;

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setRecipientcc(String recipientcc) {
		this.recipientcc = recipientcc;
	}


	public void setRecipientsms(String recipientsms) {
		this.recipientsms = recipientsms;
	}


	public void setSender(String sender) {
		this.sender = sender;
	}


	public void setSubject(String subject) {
		this.subject = subject;
	}


	public void setText(String text) {
		this.text = text;
	}


	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}


	public void setNote(String note) {
		this.note = note;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public void setRoles(String[] roles) {
		this.roles = roles;
	}


	public void setSendEmails(boolean sendEmails) {
		this.sendEmails = sendEmails;
	}


	public void setSingleSignOnEnabled(boolean singleSignOnEnabled) {
		this.singleSignOnEnabled = singleSignOnEnabled;
	}


	public void setSendSMS(boolean sendSMS) {
		this.sendSMS = sendSMS;
	}


    /**
     * @param callBackURL callback URL
     */
    public void setCallBackURL(String callBackURL) {
        this.callBackURL = callBackURL;
    }

    public String getCallBackURL() {
        return callBackURL;
    }

    /**
     * No-argument constructor. The booleans start false and the text fields start null, apart from
     * roletype and orderNumber, which keep their field defaults.
     */
    public InsignExternUser() {
		
	}
	/**
	 * Create external user with required parameters
	 * 
	 * @param a_recipient
	 *            e-mail address of the external users To: field
	 * @param a_recipientsms
	 *            mobile phone number of the user
	 * @param a_roles
	 *            roles of the user
	 */
	public InsignExternUser(String a_recipient, String a_recipientsms,
			String[] a_roles) {
		// Only recipient, SMS number and roles are set here. All three send and sign-on flags are
		// forced off, so nothing is sent unless a setter turns it on.
		recipient = a_recipient;
		recipientsms = a_recipientsms;
		roles = a_roles;
		sendEmails = false;
		singleSignOnEnabled = false;
		sendSMS = false;
	}

	/**
	 * Create external user
	 * 
	 * @param a_recipient
	 *            e-mail address of the external users To: field
	 * @param a_text
	 *            text for the outgoing e-mail
	 * @param a_recipientsms
	 *            mobile phone number of the user
	 * @param a_recipientcc
	 *            e-mail address of the external users Cc: field
	 * @param a_note
	 *            a note for the invitation to sign
	 * @param a_salutation
	 *            a greeting note in the e-mail
	 * @param a_subject
	 *            subject text for the outgoing e-mail
	 * @param a_sender
	 *            senders reference for the outgoing e-mail
	 * @param a_roles
	 *            roles of the user
	 * @param a_sendEmails
	 *            flag to enable the sending of emails
	 * @param a_singleSignOnEnabled
	 *            flag to enable single sign on for the user
	 * @param a_sendSMS
	 *            flag to enable the sending of SMS
	 * @param a_password
	 *            optional password for a user
	 */
	public InsignExternUser(String a_recipient, String a_recipientsms, String[] a_roles, boolean a_sendEmails,
			boolean a_singleSignOnEnabled, boolean a_sendSMS,
			String a_password, String a_recipientcc, String a_sender, String a_subject, String a_text,
			String a_salutation, String a_note, String roletype, String callBackURL) {
		// Every field is taken from the arguments as given, including null. This constructor does
		// not set orderNumber, which stays 0.
		recipient = a_recipient;
		recipientcc = a_recipientcc;
		recipientsms = a_recipientsms;
		sender = a_sender;
		subject = a_subject;
		text = a_text;
		salutation = a_salutation;
		note = a_note;
		roles = a_roles;
		sendEmails = a_sendEmails;
		singleSignOnEnabled = a_singleSignOnEnabled;
		sendSMS = a_sendSMS;
		password = a_password;
		this.roletype = roletype;
        this.callBackURL = callBackURL;
	}

	/**
	 * @return e-mail address
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * @return e-mail address
	 */
	public String getRecipientcc() {
		return recipientcc;
	}

	/**
	 * @return mobile phone number
	 */
	public String getRecipientsms() {
		return recipientsms;
	}

	/**
	 * @return sender reference
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @return subject line
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @return body
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return greeting line at the beginning of e-mail
	 */
	public String getSalutation() {
		return salutation;
	}

	/**
	 * @return additional note in the e-mail
	 */
	public String getNote() {
		return note;
	}

	/**
	 * 
	 * @return user's roles
	 */
	public String[] getRoles() {
		// Hands out the internal array itself, not a copy.
		return roles;
	}

	public boolean isSendEmails() {
		return sendEmails;
	}

	public boolean isSingleSignOnEnabled() {
		return singleSignOnEnabled;
	}

	/**
	 * get the password for the invited user
	 * 
	 * @return the authentication password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the same field as getRoletype, which is spelled with a lower-case t.
	 */
	public String getRoleType() {
		return roletype;
	}
	
	
	/**
	 * is sending of sms enabled
	 * 
	 * @return true if sending is enabled
	 */
	public boolean isSendSMS() {
		return sendSMS;
	}

}
