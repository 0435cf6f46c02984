/*
 * Request payload naming a session, document, signature and page position. Session, client type
 * and document ID must be non-empty.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class JSONCancelSignProcess implements Serializable {
	private static final long serialVersionUID = 9023468802797139133L;

	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;

	@NotEmpty
	private String clienttype;

	@NotEmpty
	@DocumentedType("Dokument-ID")
	private String docid;

	@NotNull
	private boolean smartphoneregistered;

	@DocumentedType("Signatur-ID")
	private String signatureid;

	private JSONPagePosition position;

	/**
	 * Boxed Boolean, so an unset value (null) stays distinct from false.
	 */
	private Boolean dontsendbacktopc;

	public JSONCancelSignProcess() {}
}
