/*
 * Holds recipients, subjects and bodies for mails and SMS as plain fields with Lombok accessors.
 * Every field is an object type, so null marks a value that was not given and, with NON_NULL, such
 * fields are also left out of the JSON. The field names are both the JSON keys and the names
 * matched against the deprecated fields of JSONConfigureSession and JSONLoadSession, so a rename
 * here must be made there as well and changes the API.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Empfänger, Betreffs und Texte für den Versand von Dokumenten, TAN und Extern-Links einer Session.
 * Leere Werte lassen die bestehende Einstellung unverändert. Die Feldnamen entsprechen den
 * veralteten gleichnamigen Feldern von {@link JSONConfigureSession} und {@link JSONLoadSession},
 * die per Dozer hierher übertragen werden.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Konfiguration der Zustellung (E-Mail, SMS) einer Session")
public class JSONDeliveryConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The recipient fields are single strings; this class neither splits nor checks lists of
	 * addresses.
	 */
	@DocumentedType(value = "Default-Wert Email-Empfänger. Falls hier kein Wert eingetragen wird, "
			+ "wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.", since = "3.6")
	private String emailEmpfaenger;

	/**
	 * A Boolean wrapper, so a request can leave it out as null and keep the current setting, which
	 * a primitive false could not express.
	 */
	@DocumentedType(value = "Email-Empfänger ist in der Oberfläche nicht änderbar.", since = "3.6")
	private Boolean emailEmpfaengerReadOnly;

	@DocumentedType(value = "Default-Wert weitere Email-Empfänger (CC).", since = "3.6")
	private String emailEmpfaengerKopie;

	@DocumentedType(value = "Default-Wert weitere Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar.", since = "3.6")
	private String emailEmpfaengerBCC;

	@DocumentedType(value = "Default-Wert SMS-Empfänger.", since = "3.6")
	private String empfaengerSMS;

	/**
	 * The Extern fields mirror the direct recipients for the external processing: main, CC, BCC
	 * and SMS recipient, each with its own read-only flag.
	 */
	@DocumentedType(value = "Default-Wert Email-Empfänger der externen Bearbeitung.", since = "3.6")
	private String empfaengerExtern;

	@DocumentedType(value = "Email-Empfänger der externen Bearbeitung ist in der Oberfläche nicht änderbar.", since = "3.6")
	private Boolean empfaengerReadOnlyExtern;

	@DocumentedType(value = "Default-Wert weitere Email-Empfänger (CC) der externen Bearbeitung.", since = "3.6")
	private String empfaengerCCExtern;

	@DocumentedType(value = "Default-Wert weitere Extern-Email-Empfänger (BCC).", since = "3.6")
	private String empfaengerBCCExtern;

	@DocumentedType(value = "Default-Wert SMS-Empfänger der externen Bearbeitung.", since = "3.6")
	private String empfaengerSMSExtern;

	/**
	 * Plain strings that are passed on as given; no address format is checked here.
	 */
	@DocumentedType(value = "Reply-To-Adresse der versendeten Emails.", since = "3.6")
	private String replyTo;

	@DocumentedType(value = "Return-Path der versendeten Emails.", since = "3.6")
	private String returnPath;

	/**
	 * From here on, subjects and bodies come in Betreff and Inhalt pairs that belong to the same
	 * mail, and each of them can be set on its own.
	 */
	@DocumentedType(value = "Betreff der Email, die alle Dokumente enthält.", since = "3.6")
	private String alleEmailBetreff;

	@DocumentedType(value = "Inhalt der Email, die alle Dokumente enthält.", since = "3.6")
	private String alleEmailInhalt;

	@DocumentedType(value = "Betreff der Email an den externen Bearbeiter.", since = "3.6")
	private String externEmailBetreff;

	@DocumentedType(value = "Inhalt der Email an den externen Bearbeiter.", since = "3.6")
	private String externEmailInhalt;

	@DocumentedType(value = "Betreff der Email mit den unterschriebenen Dokumenten.", since = "3.6")
	private String unterschriebenEmailBetreff;

	@DocumentedType(value = "Inhalt der Email mit den unterschriebenen Dokumenten.", since = "3.6")
	private String unterschriebenEmailInhalt;

	@DocumentedType(value = "Betreff der Email mit den zu lesenden Dokumenten.", since = "3.6")
	private String mustbereadEmailBetreff;

	@DocumentedType(value = "Inhalt der Email mit den zu lesenden Dokumenten.", since = "3.6")
	private String mustbereadEmailInhalt;

	@DocumentedType(value = "Betreff der Email, die die Transaktionsnummer enthält.", since = "3.6")
	private String tanEmailBetreff;

	@DocumentedType(value = "Inhalt der Email, die die Transaktionsnummer enthält.", since = "3.6")
	private String tanEmailInhalt;

	/**
	 * The only SMS text in this group, so it has no subject field to go with it.
	 */
	@DocumentedType(value = "Inhalt der SMS, die die Transaktionsnummer enthält.", since = "3.6")
	private String tanSMSText;

	@DocumentedType(value = "Betreff der Email nach Abschluss des Vorgangs.", since = "3.6")
	private String abgeschlossenEmailBetreff;

	@DocumentedType(value = "Inhalt der Email nach Abschluss des Vorgangs.", since = "3.6")
	private String abgeschlossenEmailInhalt;

	@DocumentedType(value = "Betreff der Email mit dem Passwort.", since = "3.6")
	private String passwortEmailBetreff;

	@DocumentedType(value = "Inhalt der Email mit dem Passwort.", since = "3.6")
	private String passwortEmailInhalt;

	@DocumentedType(value = "Betreff der Erinnerungs-Email.", since = "3.6")
	private String erinnerungEmailBetreff;

	@DocumentedType(value = "Inhalt der Erinnerungs-Email.", since = "3.6")
	private String erinnerungEmailInhalt;

	@DocumentedType(value = "Betreff der Email beim Zurückholen einer externen Session.", since = "3.6")
	private String zurueckholenEmailBetreff;

	@DocumentedType(value = "Inhalt der Email beim Zurückholen einer externen Session.", since = "3.6")
	private String zurueckholenEmailInhalt;

	/**
	 * Again a wrapper: null keeps the current choice, while true or false sets it.
	 */
	@DocumentedType(value = "Dokumente per Email als Download-Link statt als Anhang versenden.", since = "3.6")
	private Boolean documentEmailDownload;
}
