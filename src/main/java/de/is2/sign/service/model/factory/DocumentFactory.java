package de.is2.sign.service.model.factory;

import de.is2.sign.service.model.Document;

import org.springframework.stereotype.Component;

/**
 * Creates the (empty) documents of a session.
 */
@Component("documentFactory")
public class DocumentFactory {

	/**
	 * The id is passed through unchanged, without any null or duplicate check.
	 */
	public Document createDocument(String docid) {
		return new Document(docid);
	}
}
