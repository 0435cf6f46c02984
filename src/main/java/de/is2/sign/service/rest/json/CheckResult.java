package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Ergebnis einer einzelnen Prüfung (Status und Meldung), wird in {@link JSONSingleSystemCheckResult} übernommen.
 */
@Data
public class CheckResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final, so Lombok generates getters but no setters.
	 */
	private final CheckStatus status;

	private final String message;

	public CheckResult(CheckStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	/** true ergibt OK, false ergibt FAIL. */
	public CheckResult(boolean ok, String message) {
		// This form yields only OK or FAIL; WARN needs the status constructor.
		this(ok ? CheckStatus.OK : CheckStatus.FAIL, message);
	}
}
