/*
 * Request payload naming a session and the user ID of its new owner.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates accessors, and equality compares both fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class JSONChangeOwner implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields must be non-empty for the object to pass validation.
	 */
	@NotEmpty
	@DocumentedType("Die Session-ID der zu ändernden Session")
	private String sessionid;

	@NotEmpty
	@DocumentedType("Die Benutzer-ID des neuen Besitzers")
	private String newowner;

	public JSONChangeOwner() {}
}
