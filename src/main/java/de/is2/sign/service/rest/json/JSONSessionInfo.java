/*
 * Carries the status of one signing session as a JSON response body: its identifiers, its document
 * and signature counts, its times, its flags and a thumbnail. Lombok generates the accessors,
 * equals, hashCode and toString. Jackson writes only the fields that are not null, so a caller
 * sets just the fields it wants to return.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.NotEmpty;

@Data
@DocumentedType("Informationen einer Session")
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper=false)
public class JSONSessionInfo extends JSONBasicResult {

	private static final long serialVersionUID = 1L;
	
	@DocumentedType("inSign-Version")
	private String inSignVersion;
	
	/**
	 * When the object is validated, Bean Validation rejects a null or empty session ID, and the
	 * display name below follows the same rule.
	 */
	@NotEmpty
	@DocumentedType("Session-ID der Sessions")
	private String sessionid;
	
	@NotEmpty
	@DocumentedType("Anzeigename der Session")
	private String displayname;
	
	/**
	 * The counts use Integer rather than int, so a count that is never set stays null and is left
	 * out of the JSON instead of being sent as 0.
	 */
	@DocumentedType("Anzahl der Dokumente in dieser Session")
	private Integer numberOfDocuments;
	
	@DocumentedType("Anzahl der bereits geleisteten Unterschrifen in dieser Session")
	private Integer numberOfSignatures;
	
	@DocumentedType("Anzahl der bereits geleisteten Pflicht-Unterschrifen in dieser Session")
	private Integer numberOfSignaturesNeededDone;
	
	@DocumentedType("Anzahl der gesamt nötigen Unterschrifen in dieser Session (ohne die optionalen)")
	private Integer numberOfSignaturesNeeded;
	
	@DocumentedType("Anzahl der gesamt nötigen Unterschrifen in dieser Session (inkl. optionalen)")
	private Integer numberOfSignaturesNeededWithOptional;
	
	@DocumentedType("IDs der Dokumente in der Session.")
	private List<String> docids;
	
	/**
	 * Each of the two times can be sent in four separate forms. Nothing here derives one form from
	 * another, so the code that fills this object sets each form it wants to send.
	 */
	@DocumentedType("Letzte Änderung an der Session. Human readable Format")
	private Date modified;
	
	@DocumentedType("Erzeugungszeitpunkt der Session. Human readable Format")
	private Date created;
	
	@DocumentedType("Letzte Änderung an der Session.")
	private String modifiedTime;
	
	@DocumentedType("Erzeugungszeitpunkt der Session.")
	private String createdTime;
	
	@DocumentedType("Letzte Änderung an der Session.")
	private Long modifiedTimestamp;
	
	@DocumentedType("Erzeugungszeitpunkt der Session.")
	private Long createdTimestamp;
	
	@DocumentedType("Letzte Änderung an der Session.")
	private String modifiedDate;
	
	@DocumentedType("Erzeugungszeitpunkt der Session.")
	private String createdDate;
	
	@DocumentedType("Letzter Prozessschritt")
	private String processStep;
	
	/**
	 * The flags are Boolean rather than boolean, so an unset flag is omitted instead of being
	 * reported as false.
	 */
	@DocumentedType("Abgeschlossen")
	private Boolean completed;
	
	@DocumentedType("In externer Bearbeitung")
	private Boolean extern;
	
	@DocumentedType("In Offline Bearbeitung auf einem Gerät")
	private Boolean offline;
	
	@DocumentedType("Transaktionsnummer")
	private String transaktionsnummer;
	
	@DocumentedType("User-ID")
	private String user;
	
	@DocumentedType("SMS-Versand aktiviert")
	private Boolean smsVersandEnabled;
	
	@DocumentedType("Session Thumbnail Base64 encoded image")
	private String thumbNail;
	
	@DocumentedType("Vorgang in externe Bearbeitung geben erlaubt")
	private Boolean externEnabled;
	
	@DocumentedType("Die Größe der Dokument-Binary-Dateien in der Session")
	private Long sessionSize;
			
	
}
