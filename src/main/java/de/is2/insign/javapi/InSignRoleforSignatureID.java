/*
 * Immutable pair of role and signature ID that the list form of
 * InSignConfigurationBuilder.addDokument turns into signature entries; the constructor takes the
 * role first.
 */
package de.is2.insign.javapi;

import java.io.Serializable;

public class InSignRoleforSignatureID implements Serializable{
	private static final long serialVersionUID = 1L;
	private String signatureID;
	private String role;

	public InSignRoleforSignatureID(String role, String signatureID) {
		this.role = role;
		this.signatureID = signatureID;
	}

	public String getSignatureID() {
		return signatureID;
	}

	public String getRole() {
		return role;
	}
}
