/*
 * Describes one transferred session from a source installation: installation and session ids, the
 * sending version, the triggering user, and its documents and status changes. The constraint
 * annotations cap the four strings at 255 characters and require both ids, but they only act when
 * a Bean Validation validator checks the object; the setters accept any value. Lombok derives
 * equality and toString from all fields, both lists included.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class JSONSessionInput implements Serializable {

	private static final long serialVersionUID = 1L;
	@DocumentedType("Eindeutige ID der InSign-Installation")
	@Size(max = 255)
	@NotNull
	private String installationid;
	@DocumentedType("Eindeutige ID der InSign-Session")
	@Size(max = 255)
	@NotNull
	private String sessionid;
	@DocumentedType("Versionsnummer der inSign-Instanz zum Zeitpunkt der Übertragung")
	@Size(max = 255)
	private String inSignVersion;
	@DocumentedType("Eindeutige ID des Users, der im Quellsystem den Vorgang ausgelöst hat")
	@Size(max = 255)
	private String userid;
	/**
	 * Both lists start empty rather than null, but the setters can replace them with null, and the
	 * getters then return that null.
	 */
	private List<JSONDocumentInput> documents = new ArrayList<JSONDocumentInput>();
	private List<JSONStatusChangeInput> statusChanges = new ArrayList<JSONStatusChangeInput>();

	public JSONSessionInput() {

	}

	public String getInstallationid() {
		return installationid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getInSignVersion() {
		return inSignVersion;
	}

	public String getUserid() {
		return userid;
	}

	/**
	 * Returns the live list, so adding documents changes this object and its hashCode.
	 */
	public List<JSONDocumentInput> getDocuments() {
		return documents;
	}

	public List<JSONStatusChangeInput> getStatusChanges() {
		return statusChanges;
	}

	public void setInstallationid(String installationid) {
		this.installationid = installationid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setInSignVersion(String inSignVersion) {
		this.inSignVersion = inSignVersion;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setDocuments(List<JSONDocumentInput> documents) {
		this.documents = documents;
	}

	public void setStatusChanges(List<JSONStatusChangeInput> statusChanges) {
		this.statusChanges = statusChanges;
	}

}
