/*
 * Carries the status of an existing signing session back to a REST client as a Lombok data object.
 * Callers fill its flags, counters, error fields and collections through the generated setters,
 * and the JSON layer reads them through the getters. The class has no logic of its own, so each
 * value is whatever the caller set: primitives start at 0 or false, and the collections start
 * empty rather than null.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * JSON-Objekt zur Rückgabe von Session-Informationen der bestehenden SignSession
 */

@Data
public class JSONSessionStatusResult implements Serializable, JSONResult {

	/**
	 * Fixed version for Java serialization; changing the fields without changing this value can
	 * break reading instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	@DocumentedType(value = "Wurde der Prozess vollständig und erfolgreich abgeschlossen? I.e. alles unterschrieben und gelesen und dann Klick auf Beenden. Wird über 'lieber auf Papier lesen' gegangen oder abgebrochen so steht hier false.")
	private boolean sucessfullyCompleted;

	@DocumentedType(value = "Anzahl bereits geleisteter Unterschriften über alle Dokumente")
	private int numberOfSignatures;

	/**
	 * Boxed so that an unset code stays null, which the NotNull constraint rejects when the object
	 * is validated; a plain int would default to 0 and read as success.
	 */
	@DocumentedType(value = "Fehlercode 0=OK")
	@NotNull
	private Integer error;

	@DocumentedType(value = "Fehlermeldung falls error!=0")
	private String message;

	/**
	 * Deprecated like the other three sets below; they are still initialised empty, so getters on
	 * old clients never return null.
	 */
	@Deprecated
	@DocumentedType(value = "Liste der E-Mails an die die unterschriebenen Unterlagen versendet wurden.", since = "2.0.0", replacement = "de.is2.sign.service.rest.json.JSONAushaendigungResult.email")
	private Collection<String> emails_abgeschlossen = new HashSet<>();

	@Deprecated
	@DocumentedType(value = "Liste der E-Mails an die die Originalunterlagen versendet wurden.", since = "2.0.0", replacement = "de.is2.sign.service.rest.json.JSONAushaendigungResult.email")
	private Collection<String> emails_ausgehaendigt = new HashSet<>();

	@Deprecated
	@DocumentedType(value = "Liste der unterschriebenen Unterlagen die ausgehändigt wurden. Es werden hier jeweils die Dokumenten-IDs zurückgeliefert.", since = "2.0.0", replacement = "de.is2.sign.service.rest.json.JSONAushaendigungResult.docids")
	private Collection<String> docs_abgeschlossen = new HashSet<>();

	@Deprecated
	@DocumentedType(value = "Liste der Original Unterlagen die ausgehändigt wurden. Es werden hier jeweils die Dokumenten-IDs zurückgeliefert.", since = "2.0.0", replacement = "de.is2.sign.service.rest.json.JSONAushaendigungResult.docids")
	private Collection<String> docs_ausgehaendigt = new HashSet<>();

	/**
	 * A HashSet, like the other sets here, drops entries that compare equal through their equals
	 * method and keeps no order.
	 */
	@DocumentedType(value = "Summe der Aushändigungen mit Zusatzinformationen.")
	private Collection<JSONAushaendigungResult> aushaendigungen = new HashSet<>();

	@DocumentedType(value = "Metadatenliste der Dokumente", since = "3.5.0")
	private Collection<JSONDocumentDataStatus> documentData = new HashSet<>();

	@DocumentedType(value = "Stack Trace falls Exceptions aufgetreten sind")
	private String trace;

	@Deprecated
	@DocumentedType(value = "In dem Fall, dass der Vorgang das Aushändigen von Pflichtdokumenten erfordert und die Aushändigung bestätigt werden muss, kommt hier ein Zeitstempel zurück, ansonsten null.")
	private Date aushaendigen_bestaetigt_timestamp;

	/**
	 * Primitive counters default to 0 when unset; this class computes none of them and does not
	 * check that optional plus mandatory counts add up to the totals.
	 */
	@DocumentedType(value = "Anzahl aller Unterschriftsfelder (optinal und pflicht) über alle Dokumente")
	private int numberOfSignaturesFields;

	@DocumentedType(value = "Anzahl aller bereits signierten optionalen Unterschriftsfelder (über alle Dokumente)", since = "3.1.2")
	private int numberOfOptionalSignatures;

	@DocumentedType(value = "Anzahl aller optionalen Unterschriftsfelder aller Dokumente", since = "3.1.2")
	private int numberOfOptionalSignatureFields;

	@DocumentedType(value = "Anzahl aller bereits signierten pflicht Unterschriftsfelder aller Dokumente", since = "3.1.2")
	private int numberOfMandatorySignatures;

	@DocumentedType(value = "Anzahl aller pflicht Unterschriftsfelder aller Dokumente", since = "3.1.2")
	private int numberOfMandatorySignatureFields;

	/**
	 * The only List here, so unlike the sets it keeps insertion order and duplicates.
	 */
	@DocumentedType(value = "Liste mit Statusinformationen zu allen Unterschriftsfeldern", since = "3.1.2")
	private List<JSONSignatureFieldStatus> signaturFieldsStatusList = new ArrayList<>();

	/**
	 * Boxed, so it stays null when no modification time was set.
	 */
	@DocumentedType(value = "Letzte Änderung an der Session.")
	private Long modifiedTimestamp;

	@DocumentedType(value = "Status und Daten der QES / Video-Identifikation")
	private JSONQESStatus qesStatus;

	@DocumentedType(value = "Wurde vor dem Unterschriftsprozess das Einverständnis zur Datenerfassung von min. einer Person verweigert? Wenn für die Session die Abfrage deaktiviert ist, so kommt 'false' zurück. ", since = "3.8.29")
	private boolean gdprDeclined;

}
