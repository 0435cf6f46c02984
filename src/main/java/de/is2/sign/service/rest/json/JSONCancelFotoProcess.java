/*
 * Request payload naming a session, client type, pairing token and user.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper = false, equality compares only the four fields declared here.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class JSONCancelFotoProcess implements Serializable {
	private static final long serialVersionUID = 90234688397139133L;

	@DocumentedType("Session-ID")
	private String sessionid;

	@NotEmpty
	@DocumentedType("Clienttype")
	private String clienttype;

	@DocumentedType("Pairingtoken bei Aufruf über dei Smartphone App")
	private String pairingToken;

	@DocumentedType("User-ID")
	private String user;

	public JSONCancelFotoProcess() {}
}
