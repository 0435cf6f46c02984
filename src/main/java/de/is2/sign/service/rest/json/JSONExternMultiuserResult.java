package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ergebnis mit den Informationen mehrerer in einer Session erzeugter User
 * in Form dedizierter JSONExternUserResult-Objekte.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONExternMultiuserResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	private String usermessage;

	@DocumentedType("Liste der erzeugten User ")
	private List<JSONExternUserResult> externUsers;


}
