/*
 * Response to a pairing request: the token and user ID for later sign-ins, plus the no-sign flag,
 * on top of the JSONBasicResult fields. Accessors are written out by hand here, since only equals
 * and hashCode come from Lombok.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * With callSuper = true, two results are equal only if the inherited JSONBasicResult state matches
 * as well.
 */
@EqualsAndHashCode(callSuper = true)
public class JSONMobilePairingResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType("Pairing Token für zukünftige Anmeldungen")
	private String pairingToken;
	
	@NotEmpty
	@DocumentedType("UserID für zukünftige Anmeldungen")
	private String userID;
	
	/**
	 * Null is omitted from the JSON output, so clients see the key only when it was set.
	 */
	@DocumentedType("Wird ohne anschließender Signatur gepaired?")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean isNoSign;

	
	public String getPairingToken() {
		return pairingToken;
	}

	public String getUserID() {
		return userID;
	}

	public Boolean getIsNoSign() {
		return isNoSign;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setIsNoSign(Boolean isNoSign) {
		this.isNoSign = isNoSign;
	}

	/**
	 * Shows only this class's three fields; inherited result fields are not included.
	 */
	@Override
	public String toString() {
		return "JSONMobilePairingResult(pairingToken=" + this.getPairingToken() + ", userID=" + this.getUserID()
				+ ", isNoSign=" + this.getIsNoSign() + ")";
	}
}
