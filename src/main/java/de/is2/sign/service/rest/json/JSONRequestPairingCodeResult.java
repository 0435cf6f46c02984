/*
 * Returns the outcome of a pairing code request: the code and its lifetime, flags for whether it
 * went out by e-mail or SMS and whether an MTAN was sent, and the MTAN lifetime. equals and
 * hashCode call into JSONBasicResult before adding their own fields, so two results are equal only
 * if the superclass equals also accepts them. toString lists only the six fields declared here.
 */
package de.is2.sign.service.rest.json;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Result entity of the pairing code request.
 */
public class JSONRequestPairingCodeResult extends JSONBasicResult {
	
	private static final long serialVersionUID = 1L;
    
    @NotEmpty
    @DocumentedType("Pairing Code.")
	private String code;
	
    /**
     * A boxed Long in milliseconds, so 300000 means five minutes and null means no lifetime was
     * set.
     */
    @DocumentedType("Pairing Code lifetime in milliseconds")
	private Long lifetime;
	
    @DocumentedType("Ob Pairing Code über E-Mail versendet wurde")
	private boolean isSendApplosMail;
	
    @DocumentedType("Ob Pairing Code über SMS versendet wurde")
	private boolean isSendApplosSms;
	
    @DocumentedType("Wurde eine MTAN versendet")
	private boolean isSendMtan;
	
    /**
     * Boxed like lifetime, so it stays null when the setter is never called, for example when no
     * MTAN was sent.
     */
    @DocumentedType("MTAN lifetime in milliseconds")
	private Long mtanLifetime;

	
	public String getCode() {
		return code;
	}

	public Long getLifetime() {
		return lifetime;
	}

	public boolean isSendApplosMail() {
		return isSendApplosMail;
	}

	public boolean isSendApplosSms() {
		return isSendApplosSms;
	}

	public boolean isSendMtan() {
		return isSendMtan;
	}

	public Long getMtanLifetime() {
		return mtanLifetime;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLifetime(Long lifetime) {
		this.lifetime = lifetime;
	}

	public void setSendApplosMail(boolean isSendApplosMail) {
		this.isSendApplosMail = isSendApplosMail;
	}

	public void setSendApplosSms(boolean isSendApplosSms) {
		this.isSendApplosSms = isSendApplosSms;
	}

	public void setSendMtan(boolean isSendMtan) {
		this.isSendMtan = isSendMtan;
	}

	public void setMtanLifetime(Long mtanLifetime) {
		this.mtanLifetime = mtanLifetime;
	}

	@Override
	public String toString() {
		return "JSONRequestPairingCodeResult(code=" + this.getCode() + ", lifetime=" + this.getLifetime()
				+ ", isSendApplosMail=" + this.isSendApplosMail() + ", isSendApplosSms=" + this.isSendApplosSms()
				+ ", isSendMtan=" + this.isSendMtan() + ", mtanLifetime=" + this.getMtanLifetime() + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof JSONRequestPairingCodeResult))
			return false;
		JSONRequestPairingCodeResult other = (JSONRequestPairingCodeResult) o;
		// Checking canEqual on the other object first means a subclass that narrows canEqual is
		// never equal to a plain JSONRequestPairingCodeResult, in either direction.
		if (!other.canEqual(this))
			return false;
		// Inherited state is checked through the superclass equals before any field declared here
		// is compared.
		if (!super.equals(o))
			return false;
		Object this$code = this.getCode();
		Object other$code = other.getCode();
		if (this$code == null ? other$code != null : !this$code.equals(other$code))
			return false;
		Object this$lifetime = this.getLifetime();
		Object other$lifetime = other.getLifetime();
		if (this$lifetime == null ? other$lifetime != null : !this$lifetime.equals(other$lifetime))
			return false;
		if (this.isSendApplosMail() != other.isSendApplosMail())
			return false;
		if (this.isSendApplosSms() != other.isSendApplosSms())
			return false;
		if (this.isSendMtan() != other.isSendMtan())
			return false;
		Object this$mtanLifetime = this.getMtanLifetime();
		Object other$mtanLifetime = other.getMtanLifetime();
		if (this$mtanLifetime == null ? other$mtanLifetime != null : !this$mtanLifetime.equals(other$mtanLifetime))
			return false;
		return true;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof JSONRequestPairingCodeResult;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		// The superclass hash is folded in first. Then come code, lifetime, the three flags (79
		// for true, 97 for false) and mtanLifetime, each as result*59 plus its value. For example,
		// a superclass hash of 0 gives 1*59+0 = 59 before code is added.
		result = result * PRIME + super.hashCode();
		Object $code = this.getCode();
		result = result * PRIME + ($code == null ? 43 : $code.hashCode());
		Object $lifetime = this.getLifetime();
		result = result * PRIME + ($lifetime == null ? 43 : $lifetime.hashCode());
		result = result * PRIME + (this.isSendApplosMail() ? 79 : 97);
		result = result * PRIME + (this.isSendApplosSms() ? 79 : 97);
		result = result * PRIME + (this.isSendMtan() ? 79 : 97);
		Object $mtanLifetime = this.getMtanLifetime();
		result = result * PRIME + ($mtanLifetime == null ? 43 : $mtanLifetime.hashCode());
		return result;
	}
}
