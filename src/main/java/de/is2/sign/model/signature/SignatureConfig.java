/*
 * Persists the settings of one input field: its page position, the signer role and suggested
 * signer details, display and text options, length limits, styling, and where the field came from.
 * A config is filled through the setters or by copyInfoFromSignData, which takes layout and
 * styling values from a SignatureData and leaves role, signer details and source unchanged.
 * isForRole and isFromPDF read role and source to select configs, and hashCode keys on the string
 * id, not on the generated dbid.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Klasse mit der Konfiguration für das Eingabefeld in der App.
 */
@Entity
@XmlRootElement(name = "konfiguration")
public class SignatureConfig implements Serializable, IFieldConfiguration {
	private static final long serialVersionUID = 1L;

	/** Wenn die Quelle ein PDF-Dokument ist */
	public static final String SOURCE_PDF = "pdf";

	/** Wenn die Quelle SigTags sind */
	public static final String SOURCE_SIG_TAG = "sigtag";

	/** Wenn die Quelle der Editor ist */
	public static final String SOURCE_EDITOR = "editor";

	/** Wenn dieses Feld per Textsuche hinzugefügt wurde */
	public static final String SOURCE_TEXT_SEARCH = "textsearch";

	/** Wenn die Konfiguration per API definiert wurde */
	public static final String SOURCE_API = "api";

	/** Wenn das Feld an einer QES Position eingefügt werden soll */
	public static final String SOURCE_QES = "qes";

	/**
	 * Generated by the provider on first persist and null before that; the separate string id is
	 * what hashCode uses.
	 */
	@Id
	@GeneratedValue
	private Long dbid;

	@Column(length = 500)
	@Size(max = 500)
	private String id;

	/**
	 * The PagePosition columns are stored in this entity's own table; a null position leaves all
	 * of them null.
	 */
	@Embedded
	private PagePosition position;

	/**
	 * Rolle des Unterzeichners.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String role;

	/**
	 * Rolle des Unterzeichners außerhalb des Systems. (z.B. Arbeitgeber, Mieter etc.)
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String externRole;

	/**
	 * Label und Ursprungstext des Signaturfelds
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String displayname;

	/**
	 * Empfohlener Anredetext.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String anrede;

	/**
	 * Vorgeschlagener Vorname des Unterzeichners.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String vorname;

	/**
	 * Vorgeschlagener Nachname des Unterzeichners.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String nachname;

	/**
	 * Vorgeschlagenes Geburtsdatum des Unterzeichners.
	 */
	@Temporal(TemporalType.DATE)
	private java.util.Date gebdat;

	@Column(length = 500)
	@Size(max = 500)
	private String ort;

	private Integer posindex; // index del campo dentro de un signrequest
	/**
	 * This and the other Boolean wrappers have three states: null differs from false, and unboxing
	 * a null one in a condition throws NullPointerException.
	 */
	private Boolean required;

	@Column(length = 500)
	@Size(max = 500)
	private String version;

	private Boolean showdate;
	private Boolean showlocation;
	private Boolean showtext;

	@Column(length = 500)
	@Size(max = 500)
	private String misc;

	private Boolean signatureexists;
	private Boolean appendonly;

	@Column(length = 500)
	@Size(max = 500)
	private String techid;

	private String font;
	/**
	 * maxlen and exactlen have no range check here; a negative value is stored as given.
	 */
	private Integer maxlen;
	private Integer exactlen;

	@Column(length = 32000)
	@Size(max = 32000)
	private String script;

	@Column(length = 100)
	@Size(max = 100)
	private String backgroundcolor;

	@Column(length = 100)
	@Size(max = 100)
	private String bordercolor;

	@Column(length = 100)
	@Size(max = 100)
	private String bordersize;

	@Column(length = 100)
	@Size(max = 100)
	private String borderstyle;

	@Column(length = 10000)
	@Size(max = 10000)
	private String quickinfo;

	@Column(length = 200)
	@Size(max = 200)
	private String visibility;

	@Column(length = 200)
	@Size(max = 200)
	private String textcolor;

	@Column(length = 200)
	@Size(max = 200)
	private String textalign;

	@Column(length = 10000)
	@Size(max = 10000)
	private String textsearch;

	/**
	 * Excluded from both persistence and Java serialization, so it is not restored on load or
	 * deserialization and stays null until setSize is called.
	 */
	@Transient
	private transient Integer size;

	/**
	 * Meant to hold one of the SOURCE_ constants, but nothing checks this, so any string of up to
	 * 200 characters is accepted.
	 */
	@Column(length = 200)
	@Size(max = 200)
	private String source;

	/**
	 * StringUtils.equals handles null: a null role matches only a null argument. The comparison is
	 * case-sensitive, so "A" does not match "a".
	 */
	public boolean isForRole(final String role) {
		return StringUtils.equals(this.role, role);
	}

	/**
	 * Kopiert die Feldinformationen aus einem PDF-Signaturfeld.
	 */
	public void copyInfoFromSignData(final SignatureData data) {
		// Stores the object that data.getPosition() returns without calling deepcopy, so both may
		// share one PagePosition; a null data throws NullPointerException here.
		setPosition(data.getPosition());
		// Replaces the business id and with it the hash code, so a config already held in a hash
		// set must be taken out before this call.
		setId(data.getId());
		setPosindex(data.getPosindex());
		// Each copied value replaces the current one even when data holds null, so a null there
		// clears a setting made earlier.
		setRequired(data.getRequired());
		// exactlen, textsearch, role, the signer details and source are not copied and keep their
		// current values.
		setFont(data.getFont());
		setMaxlen(data.getMaxlen());
		setScript(data.getScript());
		setBackgroundcolor(data.getBackgroundcolor());
		setBordercolor(data.getBordercolor());
		setBordersize(data.getBordersize());
		setBorderstyle(data.getBorderstyle());
		setQuickinfo(data.getQuickinfo());
		setVisibility(data.getVisibility());
		setTextcolor(data.getTextcolor());
		setTextalign(data.getTextalign());
	}

	public boolean isFromPDF() {
		// A null source counts as PDF; any other value must equal "pdf" exactly, so "PDF" returns
		// false.
		if (source != null) {
			return source.equals(SOURCE_PDF);
		} else {
			return true;
		}
	}

	/**
	 * Uses only id; while id is null the hash code is 0. equals is not
	 * overridden, so two configs with the same id still differ in sets and maps.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public Long getDbid() {
		return dbid;
	}

	public String getId() {
		return id;
	}

	@Override
	public PagePosition getPosition() {
		return position;
	}

	public String getRole() {
		return role;
	}

	public String getExternRole() {
		return externRole;
	}

	public String getDisplayname() {
		return displayname;
	}

	public String getAnrede() {
		return anrede;
	}

	public String getVorname() {
		return vorname;
	}

	public String getNachname() {
		return nachname;
	}

	public java.util.Date getGebdat() {
		return gebdat;
	}

	public String getOrt() {
		return ort;
	}

	@Override
	public Integer getPosindex() {
		return posindex;
	}

	@Override
	public Boolean getRequired() {
		return required;
	}

	public String getVersion() {
		return version;
	}

	public Boolean getShowdate() {
		return showdate;
	}

	public Boolean getShowlocation() {
		return showlocation;
	}

	public Boolean getShowtext() {
		return showtext;
	}

	public String getMisc() {
		return misc;
	}

	public Boolean getSignatureexists() {
		return signatureexists;
	}

	public Boolean getAppendonly() {
		return appendonly;
	}

	public String getTechid() {
		return techid;
	}

	@Override
	public String getFont() {
		return font;
	}

	@Override
	public Integer getMaxlen() {
		return maxlen;
	}

	@Override
	public Integer getExactlen() {
		return exactlen;
	}

	@Override
	public String getScript() {
		return script;
	}

	@Override
	public String getBackgroundcolor() {
		return backgroundcolor;
	}

	@Override
	public String getBordercolor() {
		return bordercolor;
	}

	@Override
	public String getBordersize() {
		return bordersize;
	}

	@Override
	public String getBorderstyle() {
		return borderstyle;
	}

	@Override
	public String getQuickinfo() {
		return quickinfo;
	}

	@Override
	public String getVisibility() {
		return visibility;
	}

	@Override
	public String getTextcolor() {
		return textcolor;
	}

	@Override
	public String getTextalign() {
		return textalign;
	}

	public String getTextsearch() {
		return textsearch;
	}

	@Override
	public Integer getSize() {
		return size;
	}

	public String getSource() {
		return source;
	}

	public void setDbid(Long dbid) {
		this.dbid = dbid;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setPosition(final PagePosition position) {
		this.position = position;
	}

	/**
	 * Takes effect in isForRole at once; nothing is normalised, so leading and trailing spaces
	 * must match as well.
	 */
	public void setRole(String role) {
		this.role = role;
	}

	public void setExternRole(String externRole) {
		this.externRole = externRole;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public void setGebdat(java.util.Date gebdat) {
		this.gebdat = gebdat;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	@Override
	public void setPosindex(Integer posindex) {
		this.posindex = posindex;
	}

	@Override
	public void setRequired(Boolean required) {
		this.required = required;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setShowdate(Boolean showdate) {
		this.showdate = showdate;
	}

	public void setShowlocation(Boolean showlocation) {
		this.showlocation = showlocation;
	}

	public void setShowtext(Boolean showtext) {
		this.showtext = showtext;
	}

	public void setMisc(String misc) {
		this.misc = misc;
	}

	public void setSignatureexists(Boolean signatureexists) {
		this.signatureexists = signatureexists;
	}

	public void setAppendonly(Boolean appendonly) {
		this.appendonly = appendonly;
	}

	public void setTechid(String techid) {
		this.techid = techid;
	}

	@Override
	public void setFont(String font) {
		this.font = font;
	}

	@Override
	public void setMaxlen(Integer maxlen) {
		this.maxlen = maxlen;
	}

	@Override
	public void setExactlen(Integer exactlen) {
		this.exactlen = exactlen;
	}

	@Override
	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public void setBackgroundcolor(String backgroundcolor) {
		this.backgroundcolor = backgroundcolor;
	}

	@Override
	public void setBordercolor(String bordercolor) {
		this.bordercolor = bordercolor;
	}

	@Override
	public void setBordersize(String bordersize) {
		this.bordersize = bordersize;
	}

	@Override
	public void setBorderstyle(String borderstyle) {
		this.borderstyle = borderstyle;
	}

	@Override
	public void setQuickinfo(String quickinfo) {
		this.quickinfo = quickinfo;
	}

	@Override
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	@Override
	public void setTextcolor(String textcolor) {
		this.textcolor = textcolor;
	}

	@Override
	public void setTextalign(String textalign) {
		this.textalign = textalign;
	}

	public void setTextsearch(String textsearch) {
		this.textsearch = textsearch;
	}

	@Override
	public void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * Setting null makes isFromPDF return true again.
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Prints each instance field, with the position through PagePosition.toString, so the script
	 * of up to 32000 characters can make the result long.
	 */
	@Override
	public String toString() {
		return "SignatureConfig(dbid=" + this.getDbid() + ", id=" + this.getId() + ", position=" + this.getPosition()
				+ ", role=" + this.getRole() + ", externRole=" + this.getExternRole() + ", displayname="
				+ this.getDisplayname() + ", anrede=" + this.getAnrede() + ", vorname=" + this.getVorname()
				+ ", nachname=" + this.getNachname() + ", gebdat=" + this.getGebdat() + ", ort=" + this.getOrt()
				+ ", posindex=" + this.getPosindex() + ", required=" + this.getRequired() + ", version="
				+ this.getVersion() + ", showdate=" + this.getShowdate() + ", showlocation=" + this.getShowlocation()
				+ ", showtext=" + this.getShowtext() + ", misc=" + this.getMisc() + ", signatureexists="
				+ this.getSignatureexists() + ", appendonly=" + this.getAppendonly() + ", techid=" + this.getTechid()
				+ ", font=" + this.getFont() + ", maxlen=" + this.getMaxlen() + ", exactlen=" + this.getExactlen()
				+ ", script=" + this.getScript() + ", backgroundcolor=" + this.getBackgroundcolor() + ", bordercolor="
				+ this.getBordercolor() + ", bordersize=" + this.getBordersize() + ", borderstyle="
				+ this.getBorderstyle() + ", quickinfo=" + this.getQuickinfo() + ", visibility=" + this.getVisibility()
				+ ", textcolor=" + this.getTextcolor() + ", textalign=" + this.getTextalign() + ", textsearch="
				+ this.getTextsearch() + ", size=" + this.getSize() + ", source=" + this.getSource() + ")";
	}
}
