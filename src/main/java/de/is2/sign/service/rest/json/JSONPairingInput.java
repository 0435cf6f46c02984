/*
 * Carries the fields a client sends to ask for a pairing, as a bean with one getter and setter per
 * field for JSON binding and bean validation. Only sessionid and clienttype carry @NotEmpty, so
 * validation rejects input where either is null or empty, while code, isNoSign and embeddedPrefix
 * may be absent. equals, canEqual and hashCode compare all five fields, the deprecated one
 * included, and treat two nulls as equal.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Input JSON for the pairing request.
 */
public class JSONPairingInput  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;
	
	@NotEmpty
	private String clienttype;
	
	@DocumentedType("existing pairing code for query pairing code info")
	private String code;
	
	/**
	 * This is a boxed Boolean, so an omitted value stays null, and equals and hashCode treat null
	 * as different from false.
	 */
	@DocumentedType("Pairing ohne Signatur")
	private Boolean isNoSign;
	
	@DocumentedType(value = "Nur für Offlinemodus benötigt. - Unnötig geworden", replacement = "none")
	@Deprecated
	private String embeddedPrefix;

	public String getSessionid() {
		return sessionid;
	}

	public String getClienttype() {
		return clienttype;
	}

	public String getCode() {
		return code;
	}
	
	public Boolean getIsNoSign() {
		return isNoSign;
	}

	@Deprecated
	public String getEmbeddedPrefix() {
		return embeddedPrefix;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setIsNoSign(Boolean isNoSign) {
		this.isNoSign = isNoSign;
	}

	@Deprecated
	public void setEmbeddedPrefix(String embeddedPrefix) {
		this.embeddedPrefix = embeddedPrefix;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof JSONPairingInput))
			return false;
		JSONPairingInput other = (JSONPairingInput) o;
		// Asking the other object's canEqual keeps equality symmetric. A subclass that overrides
		// canEqual to accept only its own type refuses a plain JSONPairingInput here, just as the
		// instanceof test fails in the other direction.
		if (!other.canEqual(this))
			return false;
		Object this$sessionid = this.getSessionid();
		Object other$sessionid = other.getSessionid();
		if (this$sessionid == null ? other$sessionid != null : !this$sessionid.equals(other$sessionid))
			return false;
		Object this$clienttype = this.getClienttype();
		Object other$clienttype = other.getClienttype();
		if (this$clienttype == null ? other$clienttype != null : !this$clienttype.equals(other$clienttype))
			return false;
		Object this$code = this.getCode();
		Object other$code = other.getCode();
		if (this$code == null ? other$code != null : !this$code.equals(other$code))
			return false;
		Object this$isNoSign = this.getIsNoSign();
		Object other$isNoSign = other.getIsNoSign();
		if (this$isNoSign == null ? other$isNoSign != null : !this$isNoSign.equals(other$isNoSign))
			return false;
		Object this$embeddedPrefix = this.getEmbeddedPrefix();
		Object other$embeddedPrefix = other.getEmbeddedPrefix();
		if (this$embeddedPrefix == null ? other$embeddedPrefix != null
				: !this$embeddedPrefix.equals(other$embeddedPrefix))
			return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof JSONPairingInput;
	}

	@Override
	public int hashCode() {
		// Each field folds in as result*59 plus its hash, with 43 for null. An instance with all
		// five fields null steps through 102, 6061, 357642 and 21100921, and ends at 1244954382.
		final int PRIME = 59;
		int result = 1;
		Object $sessionid = this.getSessionid();
		result = result * PRIME + ($sessionid == null ? 43 : $sessionid.hashCode());
		Object $clienttype = this.getClienttype();
		result = result * PRIME + ($clienttype == null ? 43 : $clienttype.hashCode());
		Object $code = this.getCode();
		result = result * PRIME + ($code == null ? 43 : $code.hashCode());
		Object $isNoSign = this.getIsNoSign();
		result = result * PRIME + ($isNoSign == null ? 43 : $isNoSign.hashCode());
		Object $embeddedPrefix = this.getEmbeddedPrefix();
		result = result * PRIME + ($embeddedPrefix == null ? 43 : $embeddedPrefix.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "JSONPairingInput(sessionid=" + this.getSessionid() + ", clienttype=" + this.getClienttype() + ", code="
				+ this.getCode() + ", isNoSign=" + this.getIsNoSign() + ", embeddedPrefix=" + this.getEmbeddedPrefix()
				+ ")";
	}
}
