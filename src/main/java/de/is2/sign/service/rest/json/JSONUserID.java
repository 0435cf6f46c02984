package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ID eines Users, z.B. des Besitzers einer Session.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("ID eines Users")
public class JSONUserID extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Equality also takes the inherited fields into account, through callSuper = true.
	 */
	@DocumentedType("User-ID")
	private String userID;
}
