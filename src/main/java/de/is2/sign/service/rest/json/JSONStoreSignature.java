/*
 * Carries the request body for storing one signature on a document within a session, as a mutable
 * bean that a JSON binder can fill through the no-argument constructor and the setters. Bean
 * Validation checks sessionid, clienttype, docid and signatureid for non-null, non-empty values,
 * but only when a validator is run on the object; the setters themselves accept any value, null
 * included. Lombok derives equals, hashCode and toString from every instance field, the deprecated
 * ones included.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class JSONStoreSignature implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable across rebuilds as long as the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = -5795194552510773735L;

	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;
	
	@NotEmpty
	@DocumentedType("Type des Clients. smartphone oder pc")
	private String clienttype;
	
	@NotEmpty
	@DocumentedType("Dokument-ID")
	private String docid;
	
	/**
	 * Carries no constraint, so a request without a position still passes validation; its
	 * description says the position can be moved later.
	 */
	@DocumentedType("Initiale Position der Signatur. Kann Später noch verschoben werden.")
	private JSONPagePosition position;
	
	@NotEmpty
	@DocumentedType("Signatur-ID")
	private String signatureid;
	 
	/**
	 * Deprecated, and the annotation names deviceid as its replacement, so new callers should fill
	 * deviceid instead.
	 */
	@Deprecated
	@DocumentedType(
		value = "International Mobile Equipment Identity",
		replacement = "JSONStoreSignature.deviceid"
	)
	private String imei;
	
	@DocumentedType("Von der inSign App erzeugte ID.")
	private String deviceid;
	
	/**
	 * Deprecated, and unlike imei no replacement is named in its annotation.
	 */
	@Deprecated	
	@DocumentedType("Signaturdaten")
	private JSONSignatureData signaturedata;
	
	@DocumentedType("Pairingtoken bei Aufruf über dei Smartphone App")
	private String pairingToken;
	
	@DocumentedType("userID bei Aufruf über dei Smartphone App")
	private String user;
	
	/**
	 * Held as a plain String with no constraint, so no format or size is checked here.
	 */
	@DocumentedType("Bitmap einer Signatur")
	private String signatureBitmap;
	
	@DocumentedType("Verschlüsselte Daten einer Signatur")
	private String signatureDataEncrypted;
	
	/**
	 * Deprecated, and still part of equals, hashCode and toString because Lombok includes every
	 * non-static field.
	 */
	@Deprecated
	@DocumentedType("Zusatzinfos bezüglich Signatur")
	private JSONSignatureInfo signatureInfo;

	public String getSessionid() {
		return sessionid;
	}

	public String getClienttype() {
		return clienttype;
	}

	public String getDocid() {
		return docid;
	}



	public JSONPagePosition getPosition() {
		return position;
	}

	public String getSignatureid() {
		return signatureid;
	}

	@Deprecated
	public String getImei() {
		return imei;
	}

	public String getDeviceid() {
		return deviceid;
	}

	@Deprecated
	public JSONSignatureData getSignaturedata() {
		return signaturedata;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public String getUser() {
		return user;
	}

	public String getSignatureBitmap() {
		return signatureBitmap;
	}

	public String getSignatureDataEncrypted() {
		return signatureDataEncrypted;
	}

	@Deprecated
	public JSONSignatureInfo getSignatureInfo() {
		return signatureInfo;
	}

	/**
	 * Each setter stores the given reference as is, with no copy and no check, so nested objects
	 * such as the position stay shared with the caller.
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public void setPosition(JSONPagePosition position) {
		this.position = position;
	}

	public void setSignatureid(String signatureid) {
		this.signatureid = signatureid;
	}

	@Deprecated
	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	@Deprecated
	public void setSignaturedata(JSONSignatureData signaturedata) {
		this.signaturedata = signaturedata;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setSignatureBitmap(String signatureBitmap) {
		this.signatureBitmap = signatureBitmap;
	}

	public void setSignatureDataEncrypted(String signatureDataEncrypted) {
		this.signatureDataEncrypted = signatureDataEncrypted;
	}

	@Deprecated
	public void setSignatureInfo(JSONSignatureInfo signatureInfo) {
		this.signatureInfo = signatureInfo;
	}
}
