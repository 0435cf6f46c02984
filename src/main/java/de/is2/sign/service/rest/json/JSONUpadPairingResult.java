/*
 * Extends the mobile pairing result with a session ID and a URL, both non-empty under Bean
 * Validation. Because equals and hashCode call the superclass, two results are equal only when the
 * inherited fields match as well.
 */
package de.is2.sign.service.rest.json;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper=true)
@ToString
public class JSONUpadPairingResult extends JSONMobilePairingResult{
	/**
	 * Declares its own serial version, separate from the superclass's.
	 */
	private static final long serialVersionUID = 1L;
	@NotEmpty
	@DocumentedType("sessionid")
	private String sessionid;
	
	@NotEmpty
	@DocumentedType("inSign URL")
	private String insignURL;

	public String getSessionid() {
		return sessionid;
	}

	public String getInsignURL() {
		return insignURL;
	}	
	
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setInsignURL(String insignURL) {
		this.insignURL = insignURL;
	}
}
