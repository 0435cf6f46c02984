/*
 * Carries one document's state for the REST JSON layer: identifiers, read, sign and edit flags,
 * signature counts, page ratios and annotations. Lombok generates accessors, equals, hashCode and
 * toString; two getters are written by hand. Each field holds its German description in
 * DocumentedType, and the class is Serializable.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Lombok's Data builds equals and hashCode from every non-static field, so two instances differing
 * only in one flag or count are unequal.
 */
@lombok.Data
public class JSONDocumentData implements Serializable {

    /**
     * Kept fixed at 1, so serialized forms still deserialize after fields change unless this value
     * is raised.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Bean validation, when it runs, rejects a docid that is null or an empty string.
     */
    @NotEmpty
	@DocumentedType("Dokument-ID des Dokuments")
	private String docid;
	
	@DocumentedType("Anzeigename des Dokuments")
	private String displayname;
	
	@DocumentedType("Dokument-Prüfsumme")
	private volatile String docchecksum;
	
	@DocumentedType("Dokumentname")
	private volatile String docname;
	
	@DocumentedType("Dokument muss gelesen werden")
	private boolean mustberead = false;
	
	@DocumentedType("Dokument muss unterschrieben werden")
	private boolean mustbesigned = false;
	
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
	
	@DocumentedType("Dokument ist hochgeladen durch User")
    private boolean isUploadedByUser = false; 
    
	@DocumentedType("Dokument wurde als Fomular erkannt")
	private boolean isformular = false;	
	
	@DocumentedType("Ausfüllen erlaubt")
	private boolean formfillingallowed = false;
	
    /**
     * Marked deprecated with replacement "none", so no successor field exists in this class.
     */
    @Deprecated
    @DocumentedType(value = "Produktzuordnung des Dokuments", replacement = "none")
    private String productid;
	
	@Deprecated
    @DocumentedType(value = "Name des zugeordneten Produkts", replacement = "none")
    private String productname;
		
	@DocumentedType("Icon id des Dateityps")
	private String typeicon;
	
    @DocumentedType("Date kann vom Benutzer gelöscht werden")
    private boolean canbedeleted = false;
    
    @DocumentedType("Dokument kann nur unterschrieben werden wenn Unterschriftsfelder vorhanden")
    private boolean canbesigned = false;
    
    @DocumentedType("Dokument kann im Extern-Modus editiert werden")
    private Boolean canbeeditedExtern;
	
	/**
	 * Boxed counts stay null until set, and a null count is distinct from zero.
	 */
	@DocumentedType("Anzahl der Seiten des Dokuments")
	private Integer numberofpages;
	
	@DocumentedType("Seitenverhältnis jeder Seite des Dokuments")
	private Collection<JSONPageRatio> ratios;
	
	@DocumentedType("Die Annotationen zu einem Document")
    private Collection<JSONAnnotation> annotations;

    /**
     * Nothing here keeps the four signature counts consistent with one another; callers set each
     * one separately.
     */
    @DocumentedType("Anzahl aller geleisteten Unterschriften")
    private Integer numberOfSignatures;
    
    @DocumentedType("Anzahl der Pflicht-Unterschriftsfelder")
    private Integer numberOfSignaturesNeeded;
    
    @DocumentedType("Anzahl der geleisteten Pflicht-Unterschriften")
    private Integer numberOfSignaturesNeededDone;
    
    @DocumentedType("Anzahl aller Unterschriftsfelder")
    private Integer numberOfSignaturesNeededWithOptional;
    
    @DocumentedType("Anzahl der Seiten die nachträglich an das Dokument angefügt worden sind")
    private Integer numberOfAddedPages;
    
    @DocumentedType("Handelt es sich bei dem Dokument um Ausweiskopien?")
    private Boolean gwgImage;

    // Getter names keep the "is" prefix of the field, so the JSON property names stay unchanged
    public boolean isIsUserAusgefuellt() {
        return isUserAusgefuellt;
    }

    public boolean isIsUploadedByUser() {
        return isUploadedByUser;
    }
    
}
