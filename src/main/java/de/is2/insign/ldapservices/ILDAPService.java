/*
 * Declares an LDAP-backed service: setup returning nested string lists, group retrieval,
 * authentication by uid and password, and an enabled flag.
 */
package de.is2.insign.ldapservices;

import de.is2.insign.aufruferdemo.ldapservices.Group;

import java.util.List;
import java.util.Set;

/**
 * Interface for LDAP service.
 */
public interface ILDAPService {

	List<List<String>> setUP();

	Set<Group> getGroups();

	boolean authenticateUser(String uid, String pw);

	boolean isEnabled();

}
