/*
 * Carries the request data for one external recipient of a document: addresses, message content,
 * delivery switches and per-user settings. Lombok generates the accessors, equality, toString and
 * a no-argument constructor, so Jackson can fill it from JSON. The Bean Validation constraints run
 * only when a validator is called with the JSONSendDocuments.Mail or JSONSendDocuments.SMS group.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.is2.sign.service.rest.validation.EmailList;
import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

@Getter @Setter @EqualsAndHashCode @ToString @NoArgsConstructor
public class JSONStartExtern implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This field is required only under the Mail group, so validating with just the SMS group lets
	 * an SMS-only recipient arrive without an address. The message values are lookup keys, not
	 * display text.
	 */
	@NotEmpty(message = "email.list.not.empty.msg", groups = JSONSendDocuments.Mail.class)
	@EmailList(message = "email.list.customer.not.empty.msg", groups = JSONSendDocuments.Mail.class)
	@DocumentedType("Emailadresse des Empfängers")
	private String recipient;

	/**
	 * Unlike recipient, this field has no NotEmpty, so a null value passes unless EmailList
	 * rejects it. CC and BCC share one message key, so the error does not say which of the two
	 * failed.
	 */
	@EmailList(message = "email.list.error.cc.msg", groups = JSONSendDocuments.Mail.class)
	@DocumentedType("Emailadresse der CC Empfängers")
	private String recipientcc;

	@EmailList(message = "email.list.error.cc.msg", groups = JSONSendDocuments.Mail.class)
	@DocumentedType("Emailadresse der BCC Empfängers")
	private String recipientbcc;

	@SMSList(message = "sms.list.error.msg", groups = JSONSendDocuments.SMS.class)
	@DocumentedType("SMS-Telefonnummer des Empfängers")
	private String recipientsms;

	@DocumentedType("Rollen des Empfängers")
	private String[] roles;

	@Email(message = "email.list.error.msg", groups = JSONSendDocuments.Mail.class)
	@DocumentedType("Absender der Email")
	private String sender;

	@DocumentedType("Betreff der Email")
	private String subject;

	@DocumentedType("Inhalt der Email")
	private String text;

	@DocumentedType("Anrede der Email")
	private String salutation;

	@DocumentedType("Persönliche Anmerkung in der Email")
	private String note;

	@DocumentedType("Sollen Emails verschickt werden?")
	private boolean sendEmails;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Wenn singleSignOnEnabled true ist, wird der Benutzer bei Klick auf den Link automatisch eingeloggt, der zurückgegebene Token "
			+ "ist dann ein One-Time-Token und der Zugang wird nach einmaliger Nutzung gesperrt.")
	private boolean singleSignOnEnabled;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Sollen SMS verschickt werden")
	private boolean sendSMS;

	/**
	 * With NON_NULL, Jackson leaves this field out of the serialized JSON when it is null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Passwort, wenn nicht leer wird dieses gesetzt")
	private String password;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Type der Rolle, derzeit werden 'owner' und 'signer' verwendet um ggf. verschiedene Abschlussmeldungen anzuzeigen. pdfviewer.hinweis.allsigned.<roletype> wird angezeigt.")
	private String roletype;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Spezifische Callback URL für diesen Benutzer")
	private String callbackURL;

	private JSONClientInfo clientInfo;
	
	@DocumentedType("Dokument und Kennwort als SMS")
	private boolean smsonly;
	
	/**
	 * Because this is a primitive int, a request that omits it gets 0.
	 */
	@DocumentedType("Ordungszahl zur Bestimmung der Reihnfolge")
	private int orderNumber;
	
	/**
	 * Like the other primitive booleans, this is false when the JSON omits the field.
	 */
	@DocumentedType("Editor life synchronisation")
	private boolean syncEdit = false;
}
