package de.is2.insign.ldapservices;

import java.util.List;

/**
 * Interface for LDAP service.
 */
public interface ILDAPService {

	/**
	 * Each inner list holds one row of string values.
	 */
	List<List<String>> setUP();

}
