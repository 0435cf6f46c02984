package de.is2.sign.engine;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

/**
 * Creates a new, empty document in a session, e.g. for each PDF found in an uploaded archive.
 */
public interface IDocumentCreator {

	/**
	 * Returns the new document; storage failures are reported as DocumentStoreException.
	 */
	Document createDocument(Session session) throws DocumentStoreException;
}
