/*
 * Reports the outcome of a QES or video identification: the provider's ID for the process, the
 * service's own ID in tan, the identification result, agent, time, failure reason and, for QES
 * only, the signature result. Every field is a plain String with a getter and setter, so time and
 * the results get no type or format check here. @JsonInclude NON_EMPTY leaves out fields that are
 * null or empty strings when the object is serialized. equals, canEqual and hashCode compare all
 * seven fields.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 
 * Ergebis einer qualifizierten Signatur /Video-Identifikation.
 *
 */
@DocumentedType(value = "Ergebnis der QES / Video-Identifikation")
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class JSONQESResult {
	
	/**
	 * id is the provider's reference and tan is the service's own one. Both are compared
	 * separately, so two results that share one ID but not the other are not equal.
	 */
	@DocumentedType(value = "ID des Providers für den Vorgang")
	private String id;

	@DocumentedType(value = "ID von inSign für den Vorgang")
	private String tan;

	@DocumentedType(value = "Ergebnis der Identifikation")
	private String identResult;

	@DocumentedType(value = "Name des Agenten der die Identifikation durchgeführt hat")
	private String agent;

	/**
	 * Kept as text, so any timestamp format the sender uses passes through unchanged. equals
	 * compares it character by character, so the same instant written in two ways counts as
	 * different.
	 */
	@DocumentedType(value = "Zeitpunkt der Identifikation")
	private String time;

	/**
	 * Under NON_EMPTY, a null or empty reason does not appear in the output JSON. A reader must
	 * treat a missing reason as none given.
	 */
	@DocumentedType(value = "Grund für Fehlschlag")
	private String reason;
	
	/**
	 * Its annotation marks it as QES only. For a pure identification it can stay null, and it is
	 * then left out of the JSON.
	 */
	@DocumentedType(value = "Ergebnis der Signatur (nur bei QES)")
	private String qesResult;

	public String getId() {
		return id;
	}

	public String getTan() {
		return tan;
	}

	public String getIdentResult() {
		return identResult;
	}

	public String getAgent() {
		return agent;
	}

	public String getTime() {
		return time;
	}

	public String getReason() {
		return reason;
	}
	
	public String getQesResult() {
		return qesResult;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTan(String tan) {
		this.tan = tan;
	}

	public void setIdentResult(String identResult) {
		this.identResult = identResult;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setQesResult(String qesResult) {
		this.qesResult = qesResult;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof JSONQESResult))
			return false;
		JSONQESResult other = (JSONQESResult) o;
		// Calling canEqual on the other object keeps equals symmetric if a subclass narrows it.
		if (!other.canEqual(this))
			return false;
		Object this$id = this.getId();
		Object other$id = other.getId();
		if (this$id == null ? other$id != null : !this$id.equals(other$id))
			return false;
		Object this$tan = this.getTan();
		Object other$tan = other.getTan();
		if (this$tan == null ? other$tan != null : !this$tan.equals(other$tan))
			return false;
		Object this$identResult = this.getIdentResult();
		Object other$identResult = other.getIdentResult();
		if (this$identResult == null ? other$identResult != null : !this$identResult.equals(other$identResult))
			return false;
		Object this$agent = this.getAgent();
		Object other$agent = other.getAgent();
		if (this$agent == null ? other$agent != null : !this$agent.equals(other$agent))
			return false;
		Object this$time = this.getTime();
		Object other$time = other.getTime();
		if (this$time == null ? other$time != null : !this$time.equals(other$time))
			return false;
		Object this$reason = this.getReason();
		Object other$reason = other.getReason();
		if (this$reason == null ? other$reason != null : !this$reason.equals(other$reason))
			return false;
		Object this$qesResult = this.getQesResult();
        Object other$qesResult = other.getQesResult();
        if (this$qesResult == null ? other$qesResult != null : !this$qesResult.equals(other$qesResult))
            return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof JSONQESResult;
	}

	@Override
	public int hashCode() {
		// The seven fields fold in as result*59 plus the field hash, with 43 for null. An all-null
		// instance reaches 1244954382 after five steps, and the last two multiplications wrap
		// silently, as int overflow does in Java.
		final int PRIME = 59;
		int result = 1;
		Object $id = this.getId();
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		Object $tan = this.getTan();
		result = result * PRIME + ($tan == null ? 43 : $tan.hashCode());
		Object $identResult = this.getIdentResult();
		result = result * PRIME + ($identResult == null ? 43 : $identResult.hashCode());
		Object $agent = this.getAgent();
		result = result * PRIME + ($agent == null ? 43 : $agent.hashCode());
		Object $time = this.getTime();
		result = result * PRIME + ($time == null ? 43 : $time.hashCode());
		Object $reason = this.getReason();
		result = result * PRIME + ($reason == null ? 43 : $reason.hashCode());
		Object $qesResult = this.getQesResult();
        result = result * PRIME + ($qesResult == null ? 43 : $qesResult.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "JSONQESResult(id=" + this.getId() + ", tan=" + this.getTan() + ", identResult=" + this.getIdentResult()
				+ ", agent=" + this.getAgent() + ", time=" + this.getTime() + ", reason=" + this.getReason() + ", qesResult=" + this.getQesResult() + ")";
	}
}
