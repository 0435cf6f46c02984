/*
 * Holds the request that starts a photo process. Validation requires a non-empty session id and
 * client type; the document may be null. Lombok supplies the accessors, equality and toString.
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
public class JSONStartFotoProcess implements Serializable
{

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;

	@NotEmpty
	private String clienttype;

	private String document;

	@NotNull
	private boolean smartphoneregistered;

}
