/*
 * Holds only a session's two display names, its own and its customer's, with generated accessors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONSessionDisplay implements Serializable {
	private static final long serialVersionUID = 1L;

	@DocumentedType(value = "Displayname")
	private String displayname;

	@DocumentedType(value = "Displayname des Kunden")
	private String displaycustomer;
}
