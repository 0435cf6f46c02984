package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;

import org.springframework.stereotype.Component;

/**
 * Finds a document of a session by its id.
 */
@Component("documentAccessor")
public class DocumentAccessor {

	/**
	 * @return the document, or null when the session or the document does not exist
	 */
	public Document getDocument(SessionAccessor sessionAccessor, String sessionid, String docid) {
		// sessionAccessor must not be null. Whatever getSession returns, including null, goes
		// through the overload below.
		return getDocument(sessionAccessor.getSession(sessionid), docid);
	}

	/**
	 * @return the document, or null when session is null or has no document with this id
	 */
	public Document getDocument(Session session, String docid) {
		return session == null ? null : session.getDocument(docid);
	}
}
