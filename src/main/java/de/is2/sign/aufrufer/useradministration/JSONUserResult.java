/*
 * Carries a user search result as a JSON result, holding the users found and the groups on offer,
 * with Lombok generating accessors and an equality that also compares the inherited result fields.
 */
package de.is2.sign.aufrufer.useradministration;

import de.is2.insign.aufruferdemo.ldapservices.Group;
import de.is2.insign.aufruferdemo.ldapservices.User;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ergebnis der Usersuche der Benutzerverwaltung: gefundene User und alle Gruppen.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Gefundene User und verfügbare Gruppen")
public class JSONUserResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Both lists are sets, so users or groups that are equal by their own equals appear only once.
	 */
	@DocumentedType("Gefundene User")
	private Set<User> userList;

	@DocumentedType("Verfügbare Gruppen")
	private Set<Group> groupList;
}
