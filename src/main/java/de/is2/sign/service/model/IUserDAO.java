/*
 * Saves, loads and deletes User records by string id, or finds one by single sign-on token.
 */
package de.is2.sign.service.model;

public interface IUserDAO {
	User save (User user);

	User loadbyID (String id);

	void deletebyID (String id);

	User findUserForSSOToken (String ssoToken);
}
