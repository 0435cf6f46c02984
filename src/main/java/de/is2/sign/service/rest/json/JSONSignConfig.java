/*
 * Holds the signature-channel settings of a signing session as a JSON-mapped bean. These settings
 * cover which ways an adviser or a customer may sign (pad, app, or without the app via e-mail, SMS
 * or touch), the recipient addresses, and the message templates sent with a signing or photo link.
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString, and because no
 * field is final it also yields a no-argument constructor that Jackson can use together with the
 * setters when reading JSON. Every field is a boxed or reference type, so a setting that was never
 * given stays null, and the NON_NULL inclusion leaves such fields out of the written JSON.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import java.io.Serializable;

@DocumentedType("Konfigurationsinformation für Unterschriftsmöglichkeiten")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class JSONSignConfig implements Serializable {
    /**
     * Fixed at 1, so adding or removing fields does not by itself reject older serialized
     * instances; on reading, fields missing from the stream stay null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Boolean gives three states: true, false, or null for not specified. The field-level
     * NON_NULL repeats the class-level rule, so a null flag is omitted either way.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert erlaubt, die Unterschrift per U-Pad zu leisten.")
    private Boolean upadSupport;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert erlaubt dem Berater, die Unterschrift per inSign-App zu leisten.")
    private Boolean appSupport;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.")
    private Boolean applosPerSms;

    /**
     * Its description says true overrides all other adviser signing options, but nothing in this
     * class enforces that. The setters accept any combination of flags, for example applosPerTouch
     * and applosPerSms both true.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob der Berater für eine Unterschrift ohne inSign-App direkt auf seinem Gerät unterschreibt. Ist dieses Flag 'true', übersteuert es alle Unterschriftsmöglichkeiten vom Berater.")
    private Boolean applosPerTouch;

    /**
     * Stored as a plain String with no format check; by its description it is the recipient used
     * together with applosPerSms.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Telefonnummer des Beraters für Unterschrift ohne inSign-App per SMS.")
    private String applosPerSmsEmpfaenger;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.")
    private Boolean applosPerEmail;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("E-Mail-Adresse des Beraters für Unterschrift ohne inSign-App.")
    private String applosPerEmailEmpfaenger;

    /**
     * Template for the adviser's signing-link mail. Placeholders are written as ${Name}, for
     * example ${SessionName} for the session's display name. This class performs no substitution
     * and keeps the text verbatim.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>" +
            "Folgende Variablen können in diesem Text verwendet werden.<br>" +
            "$RootUrl - die URL der inSign-Installation (z.B.: http://localhost:8080/insign).<br>" +
            "$PairingCode - der Code für das Pairing zwischen inSign und Browser.<br>" +
            "$SessionName - der Name des Vorgangs (displayname).<br>" +
            "$KundeName - der Name des Kunden.<br>" +
            "$BeraterName - der Name des Beraters.<br>" +
            "$SignAppLink - Link für den applos Aufruf." +
            "Um die Variablen im Text zu verwenden, ist folgende Syntax einzuhalten: ${<Variable>}")
    private String applosMailText;

    /**
     * Photo-link variant of the mail text; this field and the subject and SMS templates that
     * follow it accept the same placeholders as applosMailText.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Text für die E-Mail in welcher der Link für das Fotografieren ohne inSign-App enthalten ist.<br>" +
            "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosFotoMailText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>" +
            "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosMailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Betreff für die E-Mail in welcher der Link für das Fotografieren ohne inSign-App enthalten ist.<br>" +
            "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosFotoMailBetreff;


    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
    private String applosSmsText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "SMS-Text für die SMS in welcher der Link für das Fotografieren ohne inSign-App enthalten ist.<br>Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
    private String applosFotoSmsText;

    /**
     * The Kunde templates from here on mirror the adviser templates above, but for messages to the
     * customer. Their descriptions repeat the adviser wording, so only the Kunde part of the name
     * sets them apart.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>" +
                    "Folgende Variablen können in diesem Text verwendet werden.<br>" +
                    "$RootUrl - die URL der inSign-Installation (z.B.: http://localhost:8080/insign).<br>" +
                    "$PairingCode - der Code für das Pairing zwischen inSign und Browser.<br>" +
                    "$SessionName - der Name des Vorgangs (displayname).<br>" +
                    "$KundeName - der Name des Kunden.<br>" +
                    "$BeraterName - der Name des Beraters.<br>" +
                    "$SignAppLink - Link für den applos Aufruf." +
                    "Um die Variablen im Text zu verwenden, ist folgende Syntax einzuhalten: ${<Variable>}")
    private String applosKundeMailText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>" +
                    "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosKundeMailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Text für die E-Mail in welcher der Link für das Fotografieren ohne inSign-App enthalten ist.<br>" +
                    "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosFotoKundeMailText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "E-Mail-Betreff für die E-Mail in welcher der Link für das Fotografieren ohne inSign-App enthalten ist.<br>" +
                    "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosFotoKundeMailBetreff;


    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
    private String applosKundeSmsText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "SMS-Text für die SMS in welcher der Link für das Fotografieren ohne inSign-App enthalten ist.<br>Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
    private String applosFotoKundeSmsText;

    /**
     * The documented default of false is not set here. An unset field starts as null rather than
     * false and is left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(
            "Legt fest, ob das Pairing des Beraterhandys nur die Session gilt. Default ist false.")
    private Boolean beraterPairingTemporary;

    /**
     * Customer counterpart of appSupport; since both are independent nullable flags, enabling one
     * has no effect on the other.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert erlaubt dem Kunden, die Unterschrift per inSign-App zu leisten.")
    private Boolean appKundeSupport;

    /**
     * Customer counterpart of applosPerEmail, paired by name with applosKundePerEmailEmpfaenger
     * below. Either field may be set without the other.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.")
    private Boolean applosKundePerEmail;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("E-Mail-Adresse des Kunden für Unterschrift ohne inSign-App.")
    private String applosKundePerEmailEmpfaenger;

    /**
     * Customer counterpart of applosPerSms, paired with applosKundePerSmsEmpfaenger. As with the
     * adviser fields, the phone number is not checked for format.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.")
    private Boolean applosKundePerSms;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType("Telefonnummer des Kunden für Unterschrift ohne inSign-App per SMS.")
    private String applosKundePerSmsEmpfaenger;

}
