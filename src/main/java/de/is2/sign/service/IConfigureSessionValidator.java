package de.is2.sign.service;

import java.util.Map;

/**
 * Optional hook for /configure/session: a bean named "configureSessionValidator" receives the
 * merged session configuration (config fields, GUI properties and additional values) and returns
 * the entries it corrects. Without such a bean no validation takes place.
 */
public interface IConfigureSessionValidator {

	/**
	 * @param configSessionProperties
	 *            the merged configuration of the new session
	 * @return corrected values by key; null or empty when nothing is corrected
	 */
	Map<String, Object> validate(Map<String, Object> configSessionProperties);
}
