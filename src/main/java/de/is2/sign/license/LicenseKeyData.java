/*
 * Carries the fields of a product license key and is turned to and from JSON by Jackson, with
 * properties in alphabetic order so the field order of the written JSON is fixed.
 * LicenseMaker.signLicense clears the signature, serializes this object, hashes the text with
 * SHA-256 and stores the RSA result of that hash back into the signature field.
 */
package de.is2.sign.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The key data.
 */
@JsonPropertyOrder(alphabetic=true)
@EqualsAndHashCode
@ToString
public class LicenseKeyData {
	// company name
	String company = "company";
	// contact e-mail
	String email = "oder@company.com";

	/**
	 * Filled by LicenseMaker.createBlankLicense with the e-mail of the current user.
	 */
	String issueremail = "";
	// (YYYY-DD-MM)
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-dd-MM", timezone="UTC")
	Date validFrom;
	
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-dd-MM", timezone="UTC")
	Date validUntil;

	// activated features by id
    @JsonSerialize(using = StringArraySerializer.class)
    @JsonDeserialize(using = StringArrayDeserializer.class)
	List<String> featureIDs = new ArrayList<String>();
	
	
	// digital signature
    byte[] signature;

	public String getCompany() {
		return company;
	}

	public String getEmail() {
		return email;
	}

	public String getIssueremail() {
		return issueremail;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	/**
	 * Returns the live list, so createBlankLicense adds feature IDs to it in place.
	 */
	public List<String> getFeatureIDs() {
		return featureIDs;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIssueremail(String issueremail) {
		this.issueremail = issueremail;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public void setFeatureIDs(List<String> featureIDs) {
		this.featureIDs = featureIDs;
	}

	/**
	 * signLicense sets this to null before serializing, so the signature itself never enters the
	 * hashed JSON.
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
