/*
 * Holds prefilled recipients, subject, text, salutation and note for sending documents by e-mail
 * or SMS, plus the inherited error fields, which also take part in equals and hashCode.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Vorbelegung für den Versand von Dokumenten per E-Mail bzw. SMS.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Empfänger und Texte für den Versand per E-Mail")
public class JSONMailDataResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("E-Mail-Empfänger")
	private String recipient;

	@DocumentedType("E-Mail-Empfänger in Kopie (CC)")
	private String recipientcc;

	@DocumentedType("E-Mail-Empfänger in Blindkopie (BCC)")
	private String recipientbcc;

	/**
	 * The SMS recipient sits beside the e-mail fields, so one result serves both channels.
	 */
	@DocumentedType("SMS-Empfänger")
	private String recipientsms;

	@DocumentedType("Betreff")
	private String subject;

	@DocumentedType("Text der E-Mail")
	private String text;

	@DocumentedType("Anrede")
	private String salutation;

	@DocumentedType("Notiz")
	private String note;
}
