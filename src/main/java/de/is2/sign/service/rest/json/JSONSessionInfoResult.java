/*
 * Describes one entry of the session list. Per the class comment, fields whose names match
 * SessionInfo are copied over by Dozer, while the caller fills in the formatted time strings. Null
 * fields are dropped from the JSON, so an entry can be sent sparse. Equals and hashCode also cover
 * the inherited error fields.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Eintrag der Vorgangsliste. Die gleichnamigen Felder werden per Dozer aus SessionInfo
 * übernommen, die Zeitangaben setzt der Aufrufer formatiert.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Informationen eines Vorgangs in der Vorgangsliste")
public class JSONSessionInfoResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Session-ID")
	private String sessionid;

	@DocumentedType("Anzeigename der Session")
	private String displayname;

	@DocumentedType("Anzeigename des Kunden")
	private String displaycustomer;

	@DocumentedType("Transaktionsnummer")
	private String transaktionsnummer;

	@DocumentedType("User-ID des Besitzers")
	private String user;

	@DocumentedType("Anzahl der Dokumente")
	private Integer numberOfDocuments;

	@DocumentedType("Anzahl der bereits geleisteten Unterschriften")
	private Integer numberOfSignatures;

	/**
	 * The three counters relate as documented: numberOfSignaturesNeeded excludes optional
	 * signatures, numberOfSignaturesNeededDone counts only required ones already given, and
	 * numberOfSignaturesNeededWithOptional includes optional ones. For example, 3 required and 1
	 * optional gives 3 and 4.
	 */
	@DocumentedType("Anzahl der nötigen Unterschriften (ohne die optionalen)")
	private Integer numberOfSignaturesNeeded;

	@DocumentedType("Anzahl der bereits geleisteten Pflicht-Unterschriften")
	private Integer numberOfSignaturesNeededDone;

	@DocumentedType("Anzahl der nötigen Unterschriften (inkl. optionalen)")
	private Integer numberOfSignaturesNeededWithOptional;

	@DocumentedType("IDs der Dokumente")
	private List<String> docids;

	/**
	 * Four time representations exist side by side: human-readable strings, epoch milliseconds,
	 * and separate date and time strings. They are set independently, so nothing in this class
	 * keeps them consistent.
	 */
	@DocumentedType("Letzte Änderung. Human readable Format")
	private String modified;

	@DocumentedType("Erzeugungszeitpunkt. Human readable Format")
	private String created;

	@DocumentedType("Letzte Änderung (Millisekunden seit 1970)")
	private Long modifiedTimestamp;

	@DocumentedType("Erzeugungszeitpunkt (Millisekunden seit 1970)")
	private Long createdTimestamp;

	@DocumentedType("Datum der letzten Änderung")
	private String modifiedDate;

	@DocumentedType("Uhrzeit der letzten Änderung")
	private String modifiedTime;

	@DocumentedType("Datum der Erzeugung")
	private String createdDate;

	@DocumentedType("Uhrzeit der Erzeugung")
	private String createdTime;

	@DocumentedType("Letzter Prozessschritt")
	private String processStep;

	/**
	 * The flags are boxed Booleans, so an unset flag stays null and, with NON_NULL, is absent
	 * rather than false.
	 */
	@DocumentedType("Abgeschlossen")
	private Boolean completed;

	@DocumentedType("In externer Bearbeitung")
	private Boolean extern;

	@DocumentedType("Vorgang in externe Bearbeitung geben erlaubt")
	private Boolean externEnabled;

	@DocumentedType("Von mehreren externen Usern bearbeitet")
	private Boolean multipleUsers;

	@DocumentedType("In Offline Bearbeitung auf einem Gerät")
	private Boolean offline;

	@DocumentedType("SMS-Versand aktiviert")
	private Boolean smsVersandEnabled;

	@DocumentedType("Dokumente wurden ausgehändigt")
	private Boolean ausgehaendigt;

	@DocumentedType("Aushändigung ist Pflicht")
	private Boolean aushaendigenPflicht;

	@DocumentedType("In QES / Video-Identifikation")
	private Boolean inQes;

	/**
	 * A Base64 data URL can be large, so a list with many thumbnails makes the response grow
	 * accordingly.
	 */
	@DocumentedType("Session Thumbnail als Data-URL (Base64)")
	private String thumbNail;

	@DocumentedType("Die Größe der Dokument-Binary-Dateien in der Session")
	private Long sessionSize;

	@DocumentedType("Frei verwendbare Zusatzinformation")
	private String customInfo;
}
