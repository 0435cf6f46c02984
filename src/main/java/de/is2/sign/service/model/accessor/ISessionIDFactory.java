package de.is2.sign.service.model.accessor;

/**
 * Creates the ids of new sessions; they must be unique and hard to guess.
 */
public interface ISessionIDFactory {

	/**
	 * Called whenever initSession gets a null or blank id, which includes every deep copy.
	 */
	String createID();
}
