/*
 * Holds the status of one document for a REST JSON response: its identity and names, boolean
 * progress flags, signature counts and a list of per-field signature statuses. Lombok's @Data
 * generates getters, setters, equals, hashCode and toString over all fields, so adding a field
 * changes both equality and the generated accessors. The flags are primitives that start as false,
 * while the counts are boxed Integers that stay null until they are set.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONDocumentDataStatus implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType("Dokument-ID des Dokuments")
	private String docid;
	
	@DocumentedType("Anzeigename des Dokuments")
	private String displayname;
	
	/**
	 * Only this field and docname are volatile, so a value written through their setters becomes
	 * visible to other threads that read them.
	 */
	@DocumentedType("Dokument-Prüfsumme")
	private volatile String docchecksum;
	
	@DocumentedType("Dokumentname")
	private volatile String docname;
	
	@DocumentedType("Dokument wurde bereits gelesen")
	private boolean hasbeenread = false;
	
	@DocumentedType("Dokument wurde geändert")
	private boolean hasbeenchanged = false;
	
	@DocumentedType("Dokument wurde schon einmal editiert")
	private boolean hasbeenedited = false;
	
	@DocumentedType("Dokument wurde mindestens einmal unterschrieben")
	private boolean hasbeensigned = false;
	
	@DocumentedType("Dokument wurde mindestens einmal und alle Pflichtfelder wurden bereits unterschrieben")
	private boolean hasbeensignedRequired = false;
	
	@DocumentedType("Dokument wurde vollständig(alle möglichen Unterschriftsfelder) unterschrieben")
	private boolean hasbeensignedCompletely = false;
	
	@DocumentedType("Dokument hat Felder die benötigt werden und ggf. noch nicht ausgefüllt wurden")
	private boolean hasrequired = false;
	
	@DocumentedType("Alle Pflichttextfelder wurden ausgefüllt oder das Ausfüllen wurde übersprungen")
	private boolean isUserAusgefuellt = false;
	
	@DocumentedType("Dokument wurde als BiPRO Konformes Dokument erkannt")
	private boolean isbipro = false;
	
	@DocumentedType("Anzahl der Seiten des Dokuments")
	private Integer numberofpages;
	
	@DocumentedType("Anzahl aller geleisteten Unterschriften")
	private Integer numberOfSignatures; //number of signatures done
	
	@DocumentedType("Anzahl der Pflicht-Unterschriftsfelder")
	private Integer numberOfSignaturesNeeded;
	
	@DocumentedType("Anzahl der geleisteten Pflicht-Unterschriften")
	private Integer numberOfSignaturesNeededDone;
	
	@DocumentedType("Anzahl aller Unterschriftsfelder")
	private Integer numberOfSignaturesNeededWithOptional;
	
	/**
	 * Starts as an empty ArrayList, so a new instance has an empty list rather than null, though
	 * the generated setter can still replace it with null.
	 */
	@DocumentedType(value = "Liste mit Statusinformationen zu Unterschriftsfeldern pro Dokument", since = "3.5.12")
	private List<JSONSignatureFieldStatus> signaturFieldsStatusList = new ArrayList<JSONSignatureFieldStatus>();
	
	@DocumentedType(value = "Sonstige Informationen zum Dokument.", since = "3.6")
	private String additionalInfo;

}
