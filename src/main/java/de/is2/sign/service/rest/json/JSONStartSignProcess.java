/*
 * Holds the request that starts signing a document within a session. When validated, sessionid,
 * clienttype and docid must be non-empty, while signatureid and position may stay null. Lombok
 * supplies the accessors, equality and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotEmpty;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class JSONStartSignProcess implements Serializable
{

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

}
