/*
 * Holds the settings for creating one signing session, carried as a flat set of optional strings,
 * boxed booleans, maps, lists and nested config objects, with Jackson annotations controlling how
 * it is written to JSON. Lombok @Data generates the getters, setters, equals, hashCode, toString
 * and a no-argument constructor, so the class has no hand-written logic. Because Jackson reads
 * properties through those accessors, each field name is also the JSON key. Only displayname,
 * documents and foruser carry Bean Validation constraints, and @Valid on documents extends
 * checking into every document entry. Many fields are deprecated and name a replacement field in a
 * nested delivery, sign or signature-role config; this class keeps both forms side by side and
 * never copies one into the other.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@DocumentedType("Konfigurationsinformation für ein Vorgang")
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JSONConfigureSession implements Serializable {
	/**
	 * Java serialization checks this fixed id when reading an object back. Adding fields keeps old
	 * streams readable, but changing the type of an existing field can make reading them fail. For
	 * serialization to succeed, the nested config objects and the values in the two maps must also
	 * be Serializable.
	 */
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType("Default-Wert Vorgangsname. Dieser wird gewöhnlich als Titel angezeigt.")
	private String displayname;

	/**
	 * No constraint applies here, so a missing value stays null and is left out of the JSON
	 * output, like most of the fields below.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert Kundenname. Dieser wird zusätzlich zum Titel angezeigt.")
	private String displaycustomer;

	/**
	 * The URL is stored as a raw string. This class does not enforce the relative/absolute rule
	 * given in the annotation text, and it does not check the URL's syntax.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Bei Schließen eines Vorgangs wird auf diese Adresse zurück geleitet. Beginnt die URL mit '/' oder '.',"
			+ " wird sie als relativ zu context betrachtet, ansonsten als absolut.")
	private String callbackURL;

	/**
	 * This is kept separate from callbackURL, so closing a session and finishing it can redirect
	 * to different targets. Both are unchecked strings.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Nach Fertigstellen eines Vorgangs wird auf diese Adresse zurück geleitet. Beginnt die URL mit '/' oder '.',"
			+ " wird sie als relativ zu context betrachtet, ansonsten als absolut.")
	private String callbackURLForAbschliessen;

	/**
	 * The mixed casing carries into the JSON key: the accessor getServerSidecallbackURL makes
	 * Jackson expect "serverSidecallbackURL" exactly. The query parameters described in the
	 * annotation text are not added by this class.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Callback wird serverseitig bei diversen Ereignissen via HTTP-GET aufgerufen. Die Ereignis-ID wird als Request-Parameter 'eventid' angehängt. "
			+ "Ereignis-IDs werden in der Datei insign-rest-api.jar im Enum de.is2.sign.service.rest.ServerSideCallBackEventIDs definiert. Die "
			+ "Session-ID wird als Request-Parameter 'sessionid' angehängt.")
	private String serverSidecallbackURL;

	/**
	 * This starts the deprecated recipient and mail-text group. Each field's replacement attribute
	 * names a JSONDeliveryConfig field, but nothing here merges the two. A request can set both
	 * this value and deliveryConfig's, and both are stored as sent.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert Email-Empfänger. Falls hier nichts anderes angegeben wird, wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaenger")
	@Deprecated
	private String emailEmpfaenger;

	/**
	 * A boxed Boolean has three states. null means the flag was not sent and is omitted on output,
	 * which is different from an explicit false.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Schaltet die Bearbeitung der Empfänger Email-Adresse ein/aus sofern eine Adresse per Schnittstelle oder Admin Einstellungen übergeben wird.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaengerReadOnly")
	@Deprecated
	private Boolean emailEmpfaengerReadOnly;

	/**
	 * CC addresses travel as one plain string. This class does not split multiple addresses or
	 * check their format.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert weitere Email-Empfänger (CC). Falls hier nichts anderes angegeben wird, wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaengerKopie")
	@Deprecated
	private String emailEmpfaengerKopie;

	/**
	 * Like the CC field, the BCC value is an unchecked single string.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert weitere Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar. Falls hier kein Wert eingetragen " +
			"wird, wird der Wert aus den Properties verwendet",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaengerBCC")
	@Deprecated
	private String emailEmpfaengerBCC;

	/**
	 * The SMS recipient is a free-text string, and no phone-number format is checked.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert SMS-Empfänger.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerSMS")
	@Deprecated
	private String empfaengerSMS;

	/**
	 * This begins the external-processing counterparts of the recipient fields above. They follow
	 * the same pattern: an unchecked string or a boxed flag, deprecated in favour of a
	 * JSONDeliveryConfig field.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert Email-Empfänger der externen Bearbeitung.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerExtern")
	@Deprecated
	private String empfaengerExtern;

	/**
	 * This is the external counterpart of emailEmpfaengerReadOnly, and its null, true and false
	 * states are separate in the same way.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Schaltet die Bearbeitung der Extern-Empfänger Email-Adresse ein/aus sofern eine Adresse per Schnittstelle oder Admin Einstellungen übergeben wird.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerReadOnlyExtern")
	@Deprecated
	private Boolean empfaengerReadOnlyExtern;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert weitere Email-Empfänger (CC) der externen Bearbeitung.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerCCExtern")
	@Deprecated
	private String empfaengerCCExtern;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert weitere Extern-Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerBCCExtern")
	@Deprecated
	private String empfaengerBCCExtern;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert SMS-Empfänger der externen Bearbeitung.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerSMSExtern")
	@Deprecated
	private String empfaengerSMSExtern;

	/**
	 * replyTo and returnPath are plain strings. No mail-header syntax is checked here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert an welchen eMail-Empfänger soll beim antworten auf die eMail die Antwort geschickt werden",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.replyTo")
	@Deprecated
	private String replyTo;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Default-Wert an welchen Server soll eine Fehlerbenachrichtung geschickt werden wenn die eMail nicht zustellbar ist",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.returnPath")
	@Deprecated
	private String returnPath;

	/**
	 * The deprecated zuLesende* pair and the alleEmail* pair below both name the same replacement
	 * targets (alleEmailBetreff and alleEmailInhalt). For example, one subject can therefore
	 * arrive from three places: zuLesendeEmailBetreff, alleEmailBetreff and
	 * deliveryConfig.alleEmailBetreff.
	 */
	@DocumentedType(value ="Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.2",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailBetreff")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	private String zuLesendeEmailBetreff;

	@DocumentedType(value ="Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.2",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailInhalt")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	private String zuLesendeEmailInhalt;

	/**
	 * The annotation text here starts with a space. It is annotation data only and has no effect
	 * on binding.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value =" Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailBetreff")
	@Deprecated
	private String alleEmailBetreff;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailInhalt")
	@Deprecated
	private String alleEmailInhalt;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Betreff der Email zur Externen Bearbeitung.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.externEmailBetreff")
	@Deprecated
	private String externEmailBetreff;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Inhalt der Email zur Externen Bearbeitung.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.externEmailInhalt")
	@Deprecated
	private String externEmailInhalt;

	/**
	 * The variables mentioned in these text templates are not expanded in this class. The template
	 * string is stored exactly as received.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Betreff der ersten Email, die die unterschriebenen Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.unterschriebenEmailBetreff")
	@Deprecated
	private String unterschriebenEmailBetreff;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Inhalt der ersten Email, die die unterschriebenen Dokumente enthält. In dem String können mehrere Variable verwendet werden.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.unterschriebenEmailInhalt")
	@Deprecated
	private String unterschriebenEmailInhalt;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Betreff der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.mustbereadEmailBetreff")
	@Deprecated
	private String mustbereadEmailBetreff;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Inhalt der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.mustbereadEmailInhalt")
	@Deprecated
	private String mustbereadEmailInhalt;

	/**
	 * The three TAN texts form one group: a mail body, an SMS text and a mail subject, each with
	 * its own replacement in JSONDeliveryConfig.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Inhalt der Email, die die Transaktionsnummer enthält.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.tanEmailInhalt")
	@Deprecated
	private String tanEmailInhalt;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Inhalt der SMS, die die Transaktionsnummer enthält.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.tanSMSText")
	@Deprecated
	private String tanSMSText;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Betreff der Email, die die Transaktionsnummern enthält.",
			since ="3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.tanEmailBetreff")
	@Deprecated
	private String tanEmailBetreff;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private JSONDeliveryConfig deliveryConfig;

	/**
	 * The flag is boxed, so an unsent value stays null and is different from false.
	 * aushaendigenBestaetigungspflicht and aushaendigenBestaetigenModus further down build on this
	 * setting.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob das Aushändigen der Dokumente Pflicht ist.")
	private Boolean aushaendigenPflicht;

	/**
	 * The replacement attribute is "none", so unlike most deprecated fields here, no nested config
	 * field takes over this setting.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob die Drehscheibe angezeigt wird (false) oder ob die Dokumente sofort in den PDF-Editor geladen werden (true).",
			since = "3.1", replacement = "none")
	@Deprecated
	private Boolean pdfEditorOnly;

	@NotNull
	@Valid
	@DocumentedType("Die Liste der Dokumente für diesen Vorgang.")
	private Collection<JSONConfigureDocument> documents = new ArrayList<JSONConfigureDocument>();

	@NotNull
	@DocumentedType("Der Benutzer, für den dieser Vorgang bestimmt ist. Nur dieser Benutzer kann später auf den Vorgang zugreifen.")
	private String foruser;

	/**
	 * The full name and the email are optional strings. Neither is checked for format here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Voller Name des Users, wie er in der GUI angezeigt und evtl. in Emails genannt wird. Der Wert aus dieser Schnittstelle wird nur verwendet, falls der User in den Einstellungen noch keinen Wert dafür gesetzt hat.")
	private String userFullName;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Email des Users (Berater). Dieser wird nur verwendet, falls kein expliziter Wert für „empfaengerCC“ angegeben wird. " +
			"Diese Email wird ggf. in der GUI im Header angezeigt. Der Wert aus dieser Schnittstelle wird nur verwendet," +
			" falls der User in den Einstellungen noch keinen Wert dafür gesetzt hat.")
	private String userEmail;

	/**
	 * Like every other flag in this class, this value is only stored. Any combination with the
	 * global configuration described in the annotation text happens outside this class.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Upload von Dokumenten für diesen Vorgang erlaubt ist. "
			+ "Wirkt nur, falls auch in inSign uploadenabled konfiguriert ist.")
	private Boolean uploadEnabled;
	
	/**
	 * Photo upload has two separate flags: this one and photoApplosEnabled below. They are
	 * independent booleans, and either one can be set without the other.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Upload von Fotos für den Vorgang erlaubt ist.")
	private Boolean photoUploadEnabled;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Upload von Fotos über die applose Schnittstelle erlaubt ist.")
	private Boolean photoApplosEnabled;

	/**
	 * The upload type is free text, not an enum. An unrecognised value binds without error.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob ein Foto als eigenes Dokument zur Session hinzugefügt werden soll oder als eigene Seite an das aktive Dokument.")
	private String photoUploadType;

	/**
	 * The URL is stored but not fetched or checked here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Hier wird ein externes Property File übergeben, welches CSS-Variablen und sonstige Strings enthält. Es kann auch direkt ein CSS-File inkl. Variablen übergeben werden.")
	private String externalPropertiesURL;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Name des beratenen Kunden.")
	private String nameDesBeratenenKunden;

	/**
	 * SMS dispatch of the TAN, verbal TAN delivery and the adviser confirmation mail are three
	 * independent boxed flags. This class does not check them against one another.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob die Transaktionsnummer per SMS versendet wird.")
	private Boolean smsVersandEnabled;

	/**
	 * This overrides the global setting named in the annotation text. Leaving it null keeps the
	 * global setting in force, as the same text describes.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob die Vorgangsnummer dem Kunden mündlich mitgeteilt werden muss. D.h. das Kennwort, um Dokumente extern "
			+ "bearbeiten zu können, wird nicht per Email oder SMS übermittelt, sondern nur in einem Dialog-Fenster angezeigt, das den Berater anweist, "
			+ "es dem Kunden mündlich zu übermitteln. Überschreibt den globalen Wert sendtan.muendlich per Vorgang.")
	private Boolean muendlicheTANUebermittlung;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Berater eine Email erhält, sobald der Kunde den Vorgang extern abgeschlossen hat.")
	private Boolean sendMAILbestaetigungberater;

	/**
	 * This begins the deprecated signing options. Each names a replacement field in
	 * JSONSignConfig, and, as with the delivery fields, the old and new values can both be
	 * present.
	 */
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert erlaubt, die Unterschrift per U-Pad zu leisten. Wenn dieser Wert nicht gesetzt wird, gilt der Wert upad.support in insign.properties.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.upadSupport")
	private Boolean upadSupport;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert erlaubt dem Berater, die Unterschrift per inSign-App zu leisten.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.appSupport")
	private Boolean appSupport;

	/**
	 * According to the annotation text, a true value overrides the adviser's other signing
	 * options. This class does not enforce that; all the flags are stored side by side.
	 */
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob der Berater für eine Unterschrift ohne inSign-App direkt auf seinem Gerät unterschreibt."
			+ " Ist dieses Flag 'true', übersteuert es alle Unterschriftsmöglichkeiten vom Berater.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerTouch")
	private Boolean applosPerTouch;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerSms")
	private Boolean applosPerSms;

	/**
	 * The phone number and the email address in this group are unchecked strings. Each one pairs
	 * with the applosPerSms or applosPerEmail flag just above it.
	 */
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Telefonnummer des Beraters für Unterschrift ohne inSign-App per SMS.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerSmsEmpfaenger")
	private String applosPerSmsEmpfaenger;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerEmail")
	private Boolean applosPerEmail;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "E-Mail-Adresse des Beraters für Unterschrift ohne inSign-App.",
		since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerEmailEmpfaenger")
	private String applosPerEmailEmpfaenger;

	/**
	 * These are the customer-side counterparts of the adviser fields above. They follow the same
	 * flag-plus-recipient pattern.
	 */
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert erlaubt dem Kunden, die Unterschrift per inSign-App zu leisten.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.appKundeSupport")
	private Boolean appKundeSupport;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerSms")
	private Boolean applosKundePerSms;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Telefonnummer des Kunden für Unterschrift ohne inSign-App per SMS.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerSmsEmpfaenger")
	private String applosKundePerSmsEmpfaenger;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerEmail")
	private Boolean applosKundePerEmail;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value = "E-Mail-Adresse des Kunden für Unterschrift ohne inSign-App.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerEmailEmpfaenger")
	private String applosKundePerEmailEmpfaenger;

	/**
	 * The replacements for the applos texts are split across two nested types. For example,
	 * applosMailText and applosMailBetreff name JSONDeliveryConfig fields, while applosSmsText and
	 * applosKundeMailBetreff name JSONSignConfig fields.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value = "Variables: See replacement",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.applosMailText")
	private String applosMailText;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value="E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ " Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.applosMailBetreff")
	private String applosMailBetreff;

	/**
	 * The annotation texts contain HTML such as <br>. This is documentation text only and is not
	 * applied to the stored value.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value="SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
	+ " Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind"
	+ " wie bei dem Flag \"applosMailText\"",
	since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosSmsText")
	private String applosSmsText;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value = "Variables: See replacement",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.applosKundeMailText")
	private String applosKundeMailText;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value="E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br> " +
			"Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundeMailBetreff")
	private String applosKundeMailBetreff;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value="SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br> " +
			"Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind " +
			"wie bei dem Flag \"applosMailText\"",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundeSmsText")
	private String applosKundeSmsText;

	/**
	 * The flag is boxed, so null means "not sent" rather than false.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Deprecated
	@DocumentedType(value = "Legt fest, ob das Pairing des Beraterhandys nur für die Session gilt.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignConfig.beraterPairingTemporary")
	private Boolean beraterPairingTemporary;

	/**
	 * This nested object holds the signing options that the deprecated fields above point to.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Konfiguration von Unterschriftsmöglichkeiten")
	private JSONSignConfig signConfig;

	/**
	 * The fully qualified java.lang.String and java.lang.Boolean are the same types as the plain
	 * String and Boolean used elsewhere. The empty value and the "none" replacement mean the
	 * annotation text gives no description and no successor for these two fields.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value="",since = "3.5",replacement = "none")
	@Deprecated
	private java.lang.String applosLink;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value="",since = "3.5",replacement = "none")
	@Deprecated
	private java.lang.Boolean applosAppendLink;

	/**
	 * This is a plain boxed flag. Whether a session can be closed is not computed here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob beim Schließen des Vorgangs ein Hinweisdialog angezeigt wird, wenn der Vorgang noch nicht abgeschlossen werden kann, z.B. durch noch fehlende Unterschriften.")
	private Boolean showHinweisExitNichtFertig;

	/**
	 * This is deprecated with no replacement. It is still bound from JSON and written back when
	 * non-null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob Vorgänge in den Offline-Modus übergeben werden können.",
	         since = "3.1", replacement = "none")
	@Deprecated
	private Boolean offlineEnabled;

	/**
	 * External processing, external upload and external photo upload are separate flags. This
	 * class does not force the upload flags off when externEnabled is false.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob Vorgänge zur externen Bearbeitung übergeben werden können.")
	private Boolean externEnabled;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob ein externer Bearbeiter Dateien hochladen kann.")
	private Boolean externUploadEnabled;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob ein externer Bearbeiter Fotos machen und hochladen kann.",
			since = "3.6")
	private Boolean externPhotoUploadEnabled;

	/**
	 * The replacement for this field is deliveryConfig.documentEmailDownload.
	 * aushaendigenBestaetigenModus refers to that same setting.
	 */
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob Emails einen Link zum Download der Dokumente enthalten sollen, anstelle der Dokumente selbst im Anhang.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.documentEmailDownload")
	private Boolean documentEmailDownload;

	/**
	 * This overrides the global pdf.embedBiometricData setting for one session when it is sent.
	 * When it is null, the field is omitted from the JSON.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob biometrische Unterschriftsdaten in per Email versandten PDF-Dateien eingebettet werden dürfen. Überschreibt ggf. den über die globalen Einstellungen festgelegten Wert (Siehe Property pdf.embedBiometricData).")
	private Boolean embedBiometricData;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob versteckte Signaturfelder im Editor und im fertigen PDF angezeigt werden sollen.")
	private Boolean showHiddenSignatures;

	/**
	 * The comma-separated ID list is kept as one string and is not split here. Under the
	 * class-level NON_NULL rule, an empty string is still written to JSON, while null is left out.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Komma getrennte Liste von Dokument-IDs in welche die Watermarks ein gestempelt werden sollen. Falls der Wert leer ist, wird überall eingestempelt.")
	private String watermarkDocuments;

	/**
	 * All watermark overrides, including size, pages and orientation, are strings. Nothing in this
	 * class parses them into numbers or enums, so malformed values bind without error.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.content' aus den globalen Properties.")
	private String watermarkContent;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.color' aus den globalen Properties.")
	private String watermarkColor;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.border' aus den globalen Properties.")
	private String watermarkBorder;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.font' aus den globalen Properties.")
	private String watermarkFont;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.size' aus den globalen Properties.")
	private String watermarkSize;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.position' aus den globalen Properties.")
	private String watermarkPosition;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.pages' aus den globalen Properties.")
	private String watermarkPages;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Überschreibt den Wert 'watermark.Orientation' aus den globalen Properties.")
	private String watermarkOrientation;

	/**
	 * Jackson binds untyped Object values to its standard types: nested JSON objects become maps,
	 * arrays become lists, and scalars become String, Number or Boolean. Any custom key is
	 * accepted.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Zusätzliche Werte für besondere Customizings")
	private Map<String, Object> additionalValues;

	/**
	 * Jackson represents byte[] as a Base64 string in JSON. Lombok's equals and hashCode compare
	 * this array by content, using Arrays.equals and Arrays.hashCode, not by reference.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Optionale BLOB-Daten")
	private byte[] blobData;

	/**
	 * The recipient number is an unchecked string. The rule in the annotation text that ties it to
	 * mTAN availability is not applied here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("SMS Empfänger Rufnummer für MTAN. Wird diese nicht übergeben und ist mtanRecipientDynamicEnabled=false, so wird das mTan Verfahren abgeschaltet.")
	private String mtanRecipient;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Dieser Wert legt fest, ob der Nutzer die Mtan Funktion benutzen kann.")
	private Boolean mtanEnabled;

	/**
	 * The annotation text says a false value also disables offlineEnabled and externEnabled. This
	 * class does not change those fields; they keep whatever values were sent.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Dieser Wert legt fest, ob Berater auf die Vorgangsverwaltung zugreifen können. Ist der Wert false werden offlineEnabled und externEnabled auch mit deaktiviert")
	private Boolean vorgangsVerwaltungEnabled;

	/**
	 * This holds only the button label text.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="Name des \"Exit\"-Buttons im PDF-Editor")
	private String burgerExit;

	/**
	 * This has the same untyped map binding as additionalValues. Keys and values are accepted
	 * without checks.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value ="GuiProperties")
	private Map<String, Object> guiProperties;

	/**
	 * This switch controls role-based signing. The two deprecated role lists below and
	 * signatureRoleConfig supply the role assignments it uses.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Legt fest, ob beim Klick auf eine Unterschrift die Rolle in den Metainformationen der Unterschrift ausgewertet werden und sich direkt das"
			+ " Unterschriftsmedium der entsprechenden Rolle geöffnet werden soll.")
	private Boolean unterschriftenRollenbasiertAktiv;

	/**
	 * The concrete ArrayList type makes Jackson bind the JSON array straight into an ArrayList.
	 * The "*" wildcard and the default roles described in the annotation text are not interpreted
	 * in this class.
	 */
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen Unterschriftsrollen mit"
			+ " der primären (Berater oder angemeldeter Hauptbenutzer mit dauerhaften Pairingmöglichkeiten) Unterschriftsmethode geleistet werden sollen."
			+ " Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld leer gelassen, wird hier"
			+ " die Default Rolle Berater verwendet.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignatureRoleConfig.rollenZuPrimaerUnterschrift")
	private ArrayList<String> rollenZuPrimaerUnterschrift;

	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen Unterschriftsrollen mit"
			+ " der sekundären (Kunde oder ähnliches) Unterschriftsmethode geleistet werden sollen."
			+ " Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld leer gelassen, wird hier"
			+ " die Default Rolle Kunde verwendet.",
			since = "3.6",replacement = "de.is2.sign.service.rest.json.JSONSignatureRoleConfig.rollenZuSekundaerUnterschrift")
	private ArrayList<String> rollenZuSekundaerUnterschrift;

	/**
	 * This holds the role lists that the two deprecated ArrayList fields above point to as their
	 * replacement.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "technische Unterschriftsrollen mit der primären und sekundären Unterschriftsmethode")
	private JSONSignatureRoleConfig signatureRoleConfig;

	/**
	 * This confirmation flag relates to aushaendigenPflicht above and to the confirmation mode
	 * below. All three are stored independently.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Legt fest, ob beim Aushändigen von Pflichtdokumenten zusätzlich eine Bestätigung vom Benutzer erforderlich ist,"
			+ " bevor mit dem Unterschreiben angefangen werden kann.")
	private Boolean aushaendigenBestaetigungspflicht;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "die Url wohin der Benutzer nach seiner Empfangsbestätigung der ausgehändigten Dokumenten weitergeleitet wird.")
	private String aushaendigungBestaetigtRedirectUrl;

	/**
	 * The mode is free text. The LINK and DOWNLOAD values and their prerequisites described in the
	 * annotation text are not enforced by this class.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Überschreibt den Wert aushaendigen.bestaetigen.modus aus den Einstellungen. Wird an der Schnittstelle die Bestätigung einer "
			+ "Aushändigung verlangt (Flag aushaendigenBestaetigungspflicht), so wird über diese Einstellung geregelt, wie die geforderte Bestätigung "
			+ "der Aushändigung erfolgen soll. Die Besttätigung kann entweder durch Klick auf einen separaten Link in der E-Mail (LINK), oder durch "
			+ "den beginn des Downloads der Dokumente erfolgen (DOWNLOAD). Die Einstellung document.email.download (an der Schnittstelle deliveryConfig.documentEmailDownload)"
			+ " und session.aushaendigenpflicht sind bei der Einstellung auf \"DOWNLOAD\" obligatorisch.")
	private String aushaendigenBestaetigenModus;

	/**
	 * There are separate flags for the adviser and the customer. Each is null when not sent.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "navigiert zu erstem Unterschriftsfeld bei USER Berater", since = "3.6")
	private Boolean beraterFocusSigField;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "navigiert zu erstem Unterschriftsfeld bei USER Kunde", since = "3.6")
	private Boolean customerFocusSigField;

	/**
	 * The regular expression is stored as text and is not compiled here, so an invalid pattern
	 * does not cause an error during binding.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Regex-Filter ob die verschickten Zip-Files verschlüsselt werden sollen bzw. Ausnahmen/Includes" +
			" möglich machen.  Bsp.: incl: \"^(.(?!gmail\\.com))*$\"   // \".(?!stringToExclude)\"",
			since = "3.6")
	private String zipAttachmentEncryptionFilter;

	/**
	 * This is a per-session override of a global flag. null leaves the global setting in force, as
	 * the annotation text describes.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Überschreibt das globale Flag extern.attachvvg per Session.",
			since = "3.7")
	private Boolean externAttachVVG;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Mandanten-Id dieses Vorgangs")
	private String mandantenId;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType("Konfiguration der qualifizierten elektronischen Signatur")
	private JSONQESConfig qesConfig;

	/**
	 * The three externHinweis texts cover different completion cases: the general case, the case
	 * with no customer email, and the case with no adviser email. Which text applies is not
	 * decided here.
	 */
	@DocumentedType(value = "Ändert den Wert der Anzeige für den Kunden beim Abschluss der externen Bearbeitung",
			since = "3.8")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String externHinweisFertig;

	@DocumentedType(value = "Ändert den Wert der Anzeige für den Kunden beim Abschluss der externen Bearbeitung, " +
			"wenn keine Email-Adresse für den Kunden angegeben ist. " +
			"Dies kommt vor, wenn der Kunde keine Emails mit Zugangsdaten erhält, sondern per Single-Sign-On zugreift (siehe JSONStartExtern).",
			since = "3.8")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String externHinweisFertigKeineMail;

	@DocumentedType(value = "Ändert den Wert der Anzeige für den Kunden beim Abschluss der externen Bearbeitung, " +
			"wenn keine Email-Adresse für den Berater angegeben ist " +
			"(z.B. über Feld 'userEmail' in dieser Konfiguration).",
			since = "3.8")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String externHinweisFertigKeinBerater;

	/**
	 * The flag is boxed, so the value not being sent (null) is different from an explicit false.
	 */
	@DocumentedType(value = "Soll der Kunde direkt den externen Vorgang öffnen ohne sich anzumelden?",
			since = "3.8")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean externLoginRequired;

	@DocumentedType(value = "Überschreibt den Default-Wert von handout.backend.emailrecipient per Vorgang.",
			since = "3.7.25")
	private String backendHandoutRecipient;

	@DocumentedType(value = "Überschreibt den Default-Wert von handout.backend.format per Vorgang.",
			since = "3.7.25")
	private String backendHandoutFormat;

	@DocumentedType(value = "Überschreibt den Default-Wert von handout.backend.password per Vorgang.",
			since = "3.7.25")
	private String backendHandoutPassword;

	@DocumentedType(value = "Überschreibt den Default-Wert von session.einverstaendnis per Vorgang.",
			since = "3.7.25")
	private Boolean einverstaendnisRequired;

	/**
	 * The date-format pattern is stored as text. It is not parsed or checked here.
	 */
	@DocumentedType(value = "Überschreibt den Default-Wert von pdf.signature.date.format per Vorgang.")
	private String pdfSignatureDateformat;
	
	/**
	 * The GWG mode flag and its overrule flag below are stored independently. The overrule flag is
	 * kept even when gwgModus is false or null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Soll der Vorgang im GWG-Modus gestartet werden?")
	private Boolean gwgModus;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Nur von Bedeutung falls im GWG-Modus. Erlaubt es dem Nutzer den Vorgang zu beenden ohne das alle nötigen Ausweisbilder angefügt sind.")
	private Boolean gwgAllowOverrule;

	/**
	 * This is a boxed flag. When it is not sent, it stays null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Soll vor dem ersten Unterschreiben die Datenschutzabfrage kommen?", since = "3.8.29")
	private Boolean gdprPopupActive;

	/**
	 * This is free-form text with no constraints.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "custom Info zur Session", since = "3.8.37")
	private String customInfo;

	/**
	 * This is a plain string. Setting it has no side effect in this class; it is only stored.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dualscreen Client ID. Durch setzen diese Wertes wird der synchonisierte Dualscreen Modus eingeschaltet. Nur nach Rücksprache mit Vendorix verwenden!", since = "3.9.0")
	private String dualscreenClientId;

	/**
	 * The edit permission is stored regardless of whether dualscreenClientId is set.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dualscreen Client darf Fromulare editieren? Siehe dazu auch Wert 'dualscreenClientId'.", since = "3.9.0")
	private Boolean dualscreenClientMayEdit;

	/**
	 * Lombok names the getter for a boxed Boolean getTemplate rather than isTemplate, and the JSON
	 * key is "template".
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Create Session as a session template.", since = "3.9.0")
	private Boolean template;

	/**
	 * The JSON key follows the field name exactly as it is spelled, so clients must send
	 * "needToAcceeptToSignText". The HTML content is stored unchanged.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Set a Text the user needs to accept everytime a document is signed. HTML is permitted for this field.", since = "3.9.0")
	private String needToAcceeptToSignText;

}
