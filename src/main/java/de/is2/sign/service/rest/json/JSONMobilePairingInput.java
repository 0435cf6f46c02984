/*
 * Carries the request a mobile device sends to pair: a required pairing code, optional device
 * name, phone number and ID, and two optional flags. Lombok's @Data generates the accessors,
 * equals, hashCode and toString for these fields.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@Data
public class JSONMobilePairingInput implements Serializable{

	private static final long serialVersionUID = 1L;

	
	/**
	 * When the object is validated, a null or empty code fails the check.
	 */
	@NotEmpty
	@DocumentedType("Pairing Code")
	private String pairingCode;
	
	@DocumentedType("Name des Gerätes (optional)")
	private String deviceDisplayName;
	
	@DocumentedType("Telefonnummer des Gerätes (optional)")
	private String devicePhoneNumber;
	
	@DocumentedType("Device ID (IMEI) des Geräts (optional)")
	private String deviceID;
	
	/**
	 * Boxed Boolean, so "not sent" (null) stays distinct from false; NON_NULL leaves a null flag
	 * out of serialized JSON.
	 */
	@DocumentedType("Ist das Device Applos verbunden")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean isApplos;
	
	@DocumentedType("Wird ohne anschließender Signatur gepaired?")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean isNoSign;
}
