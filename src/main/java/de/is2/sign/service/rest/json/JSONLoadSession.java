/*
 * Holds the per-request settings for loading a session as a plain Jackson-mapped bean. Every field
 * is optional, and null means "not given"; Lombok generates the accessors, equals, hashCode and
 * toString. Most flat fields are deprecated. Their DocumentedType replacement attribute names a
 * field in one of the nested objects held by deliveryConfig, signConfig or signatureRoleConfig, so
 * the same setting can arrive either flat or nested. The class holds no logic of its own, and null
 * fields are dropped when it is written as JSON.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@DocumentedType("Konfigurationsinformation für das Laden eines Vorgangs")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data @EqualsAndHashCode @NoArgsConstructor
public class JSONLoadSession implements Serializable {
    /**
     * Fixing the value at 1L makes Java serialization compare against this constant instead of a
     * value computed from the class shape. Adding a field therefore keeps older streams readable,
     * and fields absent from the stream stay null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Flat form of the default email recipient, replaced by the matching field of deliveryConfig.
     * Per its description, when it is null the user configuration or the properties supply the
     * address.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert Email-Empfänger. Falls hier nichts anderes angegeben wird, "
        + "wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaenger")
    @Deprecated
    private @Getter @Setter String emailEmpfaenger;

    /**
     * Uses the Boolean wrapper rather than boolean, so it has three states: true, false, and null
     * for "no choice sent". Only null is omitted from serialized JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Schaltet die Bearbeitung der Empfänger Email-Adresse ein/aus "
        + "sofern eine Adresse per Schnittstelle oder Admin Einstellungen übergeben wird.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaengerReadOnly")
    @Deprecated
    private @Getter @Setter Boolean emailEmpfaengerReadOnly;

    /**
     * CC recipients are held as one String, not a list. This class does not check any separator
     * between several addresses.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Email-Empfänger (CC). Falls hier nichts anderes angegeben wird, "
        + "wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaengerKopie")
    @Deprecated
    private @Getter @Setter String emailEmpfaengerKopie;

    /**
     * Per its description, this blind-copy default is never shown in the graphical interface.
     * Unlike the CC field, it falls back only to the properties, not to the user configuration.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Email-Empfänger (BCC). "
              + "Diese Email ist nicht in der grafischen Oberfläche sichtbar. Falls hier kein Wert eingetragen wird, wird der Wert aus den Properties verwendet", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.emailEmpfaengerBCC")
    @Deprecated
    private @Getter @Setter String emailEmpfaengerBCC;

    /**
     * Default SMS recipient number as free text; this class does no format check.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert SMS-Empfänger.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerSMS")
    @Deprecated
    private @Getter @Setter String empfaengerSMS;

    /**
     * Not deprecated and without a replacement, so this flat field is the only place in the class
     * for the reply-to address.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Default-Wert an welchen eMail-Empfänger soll beim antworten auf die eMail die Antwort geschickt werden")
    private @Getter @Setter String replyTo;

    /**
     * Target for bounce notices when an email cannot be delivered. Like replyTo, it is a current
     * field with no nested counterpart.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Default-Wert an welchen Server soll eine Fehlerbenachrichtung geschickt werden wenn die eMail nicht zustellbar ist")
    private @Getter @Setter String returnPath;

    /**
     * First of the five Extern recipient fields. They mirror the internal recipient fields above
     * for external editing, and each is deprecated toward a field of the same name in
     * JSONDeliveryConfig.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert Email-Empfänger der externen Bearbeitung.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerExtern")
    @Deprecated
    private @Getter @Setter String empfaengerExtern;

    /**
     * Three-state like emailEmpfaengerReadOnly, but it applies to the external recipient address.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Schaltet die Bearbeitung der Extern-Empfänger Email-Adresse ein/aus "
              + "sofern eine Adresse per Schnittstelle oder Admin Einstellungen übergeben wird.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerReadOnlyExtern")
    @Deprecated
    private @Getter @Setter Boolean empfaengerReadOnlyExtern;

    /**
     * CC counterpart for external editing. It is a single String, like emailEmpfaengerKopie.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Email-Empfänger (CC) der externen Bearbeitung.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerCCExtern")
    @Deprecated
    private @Getter @Setter String empfaengerCCExtern;

    /**
     * Per its description, this blind copy for external editing is not visible in the graphical
     * interface.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Extern-Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerBCCExtern")
    @Deprecated
    private @Getter @Setter String empfaengerBCCExtern;

    /**
     * SMS number for external editing, kept as unvalidated text.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert SMS-Empfänger der externen Bearbeitung.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.empfaengerSMSExtern")
    @Deprecated
    private @Getter @Setter String empfaengerSMSExtern;

    /**
     * Email body that carries the transaction number. Together with tanSMSText and tanEmailBetreff
     * it forms the TAN message set, and all three move to deliveryConfig.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email, die die Transaktionsnummer enthält.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.tanEmailInhalt")
    @Deprecated
    private @Getter @Setter String tanEmailInhalt;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der SMS, die die Transaktionsnummer enthält.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.tanSMSText")
    @Deprecated
    private @Getter @Setter String tanSMSText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Betreff der Email, die die Transaktionsnummern enthält.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.tanEmailBetreff")
    @Deprecated
    private @Getter @Setter String tanEmailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private @Getter @Setter JSONDeliveryConfig deliveryConfig;

    /**
     * Current switch for sending the TAN by SMS. Null differs from an explicit false and is left
     * out of the output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob die Transaktionsnummer per SMS versendet wird.")
    private @Getter @Setter Boolean smsVersandEnabled;

    /**
     * Per its description, this overrides the global setting sendtan.muendlich for this one
     * session. When set, the password is not sent by email or SMS; a dialog tells the advisor to
     * pass it on orally.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob die Vorgangsnummer dem Kunden mündlich mitgeteilt werden muss. "
    		+ "D.h. das Kennwort, um Dokumente extern bearbeiten zu können, wird nicht per Email oder SMS übermittelt, "
    		+ "sondern nur in einem Dialog-Fenster angezeigt, das den Berater anweist, es dem Kunden mündlich zu übermitteln. "
    		+ "Überschreibt den globalen Wert sendtan.muendlich per Vorgang.")
    private @Getter @Setter Boolean muendlicheTANUebermittlung;

    /**
     * Per its description, a null value falls back to upad.support in insign.properties. The
     * replacement moves the flag to signConfig.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert erlaubt, die Unterschrift per U-Pad zu leisten. " 
    		+ "Wenn dieser Wert nicht gesetzt wird, gilt der Wert upad.support in insign.properties.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.upadSupport")
    @Deprecated
    private @Getter @Setter Boolean upadSupport;

    /**
     * Allows the advisor to sign through the inSign app; replaced by the same-named field of
     * signConfig.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert erlaubt dem Berater, die Unterschrift per inSign-App zu leisten.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.appSupport")
    @Deprecated
    private @Getter @Setter Boolean appSupport;

    /**
     * Its description says true overrides every other advisor signing option. A caller setting it
     * therefore makes appSupport, applosPerSms and applosPerEmail irrelevant for the advisor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater für eine Unterschrift ohne inSign-App direkt auf seinem Gerät unterschreibt. "
    		+ "Ist dieses Flag 'true', übersteuert es alle Unterschriftsmöglichkeiten vom Berater.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerTouch")
    @Deprecated
    private @Getter @Setter Boolean applosPerTouch;

    /**
     * Works as a pair with applosPerSmsEmpfaenger: the Boolean chooses SMS notification for the
     * advisor, and the String holds the number.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerSms")
    @Deprecated
    private @Getter @Setter Boolean applosPerSms;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Telefonnummer des Beraters für Unterschrift ohne inSign-App per SMS.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerSmsEmpfaenger")
    @Deprecated
    private @Getter @Setter String applosPerSmsEmpfaenger;

    /**
     * Works as a pair with applosPerEmailEmpfaenger, the same way the SMS pair above does.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerEmail")
    @Deprecated
    private @Getter @Setter Boolean applosPerEmail;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Adresse des Beraters für Unterschrift ohne inSign-App.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosPerEmailEmpfaenger")
    @Deprecated
    private @Getter @Setter String applosPerEmailEmpfaenger;

    /**
     * Customer counterpart of appSupport. The four applosKunde fields below mirror the advisor
     * notification fields one to one; applosPerTouch has no customer version.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert erlaubt dem Kunden, die Unterschrift per inSign-App zu leisten.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.appKundeSupport")
    @Deprecated
    private @Getter @Setter Boolean appKundeSupport;

    /**
     * Customer SMS notification flag, paired with applosKundePerSmsEmpfaenger for the number.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerSms")
    @Deprecated
    private @Getter @Setter Boolean applosKundePerSms;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Telefonnummer des Kunden für Unterschrift ohne inSign-App per SMS.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerSmsEmpfaenger")
    @Deprecated
    private @Getter @Setter String applosKundePerSmsEmpfaenger;

    /**
     * Customer email notification flag, paired with applosKundePerEmailEmpfaenger for the address.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerEmail")
    @Deprecated
    private @Getter @Setter Boolean applosKundePerEmail;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Adresse des Kunden für Unterschrift ohne inSign-App.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundePerEmailEmpfaenger")
    @Deprecated
    private @Getter @Setter String applosKundePerEmailEmpfaenger;

    /**
     * Template text that may contain $RootUrl, $PairingCode, $SessionName, $KundeName,
     * $BeraterName and $Link. Per its description these are replaced with real values when sent,
     * and $Link takes the value of applosLink. For example, "Code: $PairingCode" goes out with the
     * actual pairing code in place of the variable. The description contains HTML br tags.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
            + "Folgende Variablen können in diesem Text verwendet werden.<br>"
            + "$RootUrl - die URL der inSign-Installation (z.B.: http://localhost:8080/insign).<br>"
            + "$PairingCode - der Code für das Pairing zwischen inSign und Browser.<br>"
            + "$SessionName - der Name des Vorgangs (displayname).<br>"
            + "$KundeName - der Name des Kunden.<br>"
            + "$BeraterName - der Name des Beraters.<br>"
            + "$Link - dies entspricht dem Wert des Flags \"applosLink\".<br>"
            + "Diese Variablen werden von inSign mit den entsprechenden Werten ersetzt.<br>", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.applosMailText")
    @Deprecated
    private @Getter @Setter String applosMailText;

    /**
     * Subject template that uses the same variables as applosMailText. It moves to deliveryConfig,
     * while the advisor SMS text below moves to signConfig instead.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br> Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.applosMailBetreff")
    @Deprecated
    private @Getter @Setter String applosMailBetreff;

    /**
     * SMS template with the same variables and link rules as applosMailText; replaced by a
     * signConfig field.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br> Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosSmsText")
    @Deprecated
    private @Getter @Setter String applosSmsText;

    /**
     * Customer copy of applosMailText with the same variable list. Its replacement lies in
     * deliveryConfig, while applosKundeMailBetreff and applosKundeSmsText point to signConfig, so
     * the customer texts are split across two nested objects.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
            + "Folgende Variablen können in diesem Text verwendet werden.<br>"
            + "$RootUrl - die URL der inSign-Installation (z.B.: http://localhost:8080/insign).<br>"
            + "$PairingCode - der Code für das Pairing zwischen inSign und Browser.<br>"
            + "$SessionName - der Name des Vorgangs (displayname).<br>"
            + "$KundeName - der Name des Kunden.<br>"
            + "$BeraterName - der Name des Beraters.<br>"
            + "$Link - dies entspricht dem Wert des Flags \"applosLink\".<br>"
            + "Diese Variablen werden von inSign mit den entsprechenden Werten ersetzt.<br>", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.applosKundeMailText")
    @Deprecated
    private @Getter @Setter String applosKundeMailText;

    /**
     * Unlike the advisor subject applosMailBetreff, this customer subject is replaced by a field
     * of JSONSignConfig.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br> Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundeMailBetreff")
    @Deprecated
    private @Getter @Setter String applosKundeMailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br> Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.applosKundeSmsText")
    @Deprecated
    private @Getter @Setter String applosKundeSmsText;

    /**
     * Per its description, true limits the pairing of the advisor's phone to this session. Null
     * differs from false and is omitted from the output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Legt fest, ob das Pairing des Beraterhandys nur für die Session gilt.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignConfig.beraterPairingTemporary")
    @Deprecated
    private @Getter @Setter Boolean beraterPairingTemporary;

    /**
     * Nested target of the deprecated signing-method fields above. Equals and hashCode include it,
     * so they also depend on JSONSignConfig's own equals.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Konfiguration von Unterschriftsmöglichkeiten")
    private @Getter @Setter JSONSignConfig signConfig;

    /**
     * Its replacement is "none", so no nested field takes this value over. The description asks
     * for the link to be written directly into the mail template, and $Link in applosMailText
     * refers to this value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Bitte Link direkt im Template (Mailtext) angeben.", since = "3.6", replacement = "none")
    @Deprecated
    private @Getter @Setter String applosLink;

    /**
     * Also replaced by "none", for the same reason as applosLink.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Bitte Link direkt im Template (Mailtext) angeben.", since = "3.6", replacement = "none")
    @Deprecated
    private @Getter @Setter Boolean applosAppendLink;

    /**
     * Per its description, if this is null while mtanRecipientDynamicEnabled is false, the mTAN
     * method is switched off. Null is therefore a meaningful value here, not merely a missing one.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("SMS Empfänger Rufnummer für MTAN. Wird diese nicht übergeben und ist mtanRecipientDynamicEnabled=false, so wird das mTan Verfahren abgeschaltet.")
    private @Getter @Setter String mtanRecipient;

    /**
     * Decides whether the user may use the mTAN function; null is distinct from false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob der Nutzer die Mtan Funktion benutzen kann.")
    private @Getter @Setter Boolean mtanEnabled;

    /**
     * Shares its replacement, JSONDeliveryConfig.alleEmailBetreff, with the flat field
     * alleEmailBetreff below, so two flat fields map to one nested setting. This class does not
     * decide which one wins if both are set.
     */
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.", since = "3.2", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailBetreff")
    private @Getter @Setter String zuLesendeEmailBetreff;

    /**
     * Pairs with alleEmailInhalt below in the same way, since both point to
     * JSONDeliveryConfig.alleEmailInhalt.
     */
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.", since = "3.2", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailInhalt")
    private @Getter @Setter String zuLesendeEmailInhalt;

    /**
     * Subject of the email that carries all documents. Per its description, the string may contain
     * several variables.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = " Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailBetreff")
    @Deprecated
    private @Getter @Setter String alleEmailBetreff;

    /**
     * Body of the email that carries all documents, with the same variable support as its subject.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONDeliveryConfig.alleEmailInhalt")
    @Deprecated
    private @Getter @Setter String alleEmailInhalt;

    /**
     * Current, non-deprecated subject for the external-editing email. Unlike the Extern recipient
     * fields, it has no nested replacement.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Betreff der Email zur Externen Bearbeitung.")
    private @Getter @Setter String externEmailBetreff;

    /**
     * Body of the external-editing email, paired with externEmailBetreff.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Inhalt der Email zur Externen Bearbeitung.")
    private @Getter @Setter String externEmailInhalt;

    /**
     * Subject of the first email with the signed documents, paired with unterschriebenEmailInhalt.
     * Per its description, variables may be used.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Betreff der ersten Email, die die unterschriebenen Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private @Getter @Setter String unterschriebenEmailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Inhalt der ersten Email, die die unterschriebenen Dokumente enthält. In dem String können mehrere Variable verwendet werden.")
    private @Getter @Setter String unterschriebenEmailInhalt;

    /**
     * Subject of the email with the mandatory documents, paired with mustbereadEmailInhalt below.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Betreff der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private @Getter @Setter String mustbereadEmailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Inhalt der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private @Getter @Setter String mustbereadEmailInhalt;

    /**
     * When true, emails carry a link for downloading the documents instead of the documents as
     * attachments. Null leaves the choice unset and out of the output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob Emails einen Link zum Download der Dokumente enthalten "
           + "sollen, anstelle der Dokumente selbst im Anhang.", since = "2.3")
    private @Getter @Setter Boolean documentEmailDownload;

    /**
     * Declared as ArrayList, so Jackson fills an ArrayList, which is Serializable along with the
     * class. Lombok's getter returns the stored list itself, so adding to it changes this object
     * and its hashCode. Per its description, "*" matches every role not otherwise assigned, and an
     * empty value defaults to the advisor role.
     */
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, "
        + "welche technischen Unterschriftsrollen mit der primären (Berater oder angemeldeter Hauptbenutzer mit "
        + "dauerhaften Pairingmöglichkeiten) Unterschriftsmethode geleistet werden sollen. "
        + "Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. "
        + "Wird das Feld leer gelassen, wird hier die Default Rolle Berater verwendet.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignatureRoleConfig.rollenZuPrimaerUnterschrift")
    private @Getter @Setter ArrayList<String> rollenZuPrimaerUnterschrift;

    /**
     * Has the same list behaviour as rollenZuPrimaerUnterschrift. Per its description, an empty
     * value defaults to the customer role, and "*" catches roles not otherwise assigned.
     */
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, "
        + "welche technischen Unterschriftsrollen mit der sekundären (Kunde oder ähnliches) Unterschriftsmethode geleistet werden sollen. "
        + "Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. "
        + "Wird das Feld leer gelassen, wird hier die Default Rolle Kunde verwendet.", since = "3.6", replacement = "de.is2.sign.service.rest.json.JSONSignatureRoleConfig.rollenZuSekundaerUnterschrift")
    private @Getter @Setter ArrayList<String> rollenZuSekundaerUnterschrift;

    /**
     * Nested target that both deprecated role lists above point to.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("technische Unterschriftsrollen mit der primären und sekundären Unterschriftsmethode")
    private @Getter @Setter JSONSignatureRoleConfig signatureRoleConfig;

    /**
     * Settings for the qualified electronic signature; no flat field in this class precedes it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Konfiguration der qualifizierten elektronischen Signatur")
    private @Getter @Setter JSONQESConfig qesConfig;

    /**
     * The three externHinweisFertig fields share one description, so only the name suffix tells
     * them apart. Each is a separate optional string, and null leaves it out of the output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Ändert den Wert der Anzeige beim Abschluss der externen Bearbeitung")
    private @Getter @Setter String externHinweisFertig;

    /**
     * Independent of externHinweisFertig, so setting one does not fill the other.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Ändert den Wert der Anzeige beim Abschluss der externen Bearbeitung")
    private @Getter @Setter String externHinweisFertigKeineMail;

    /**
     * The third completion-notice text, also set on its own.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Ändert den Wert der Anzeige beim Abschluss der externen Bearbeitung")
    private @Getter @Setter String externHinweisFertigKeinBerater;
}
