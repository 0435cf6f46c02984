package de.is2.sign.service;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;

import org.springframework.stereotype.Component;

/**
 * Gives the icon id of a document's file type: "pdf" for PDF documents, "image" for images and
 * "document" for anything else, including documents without a stored file type.
 */
@Component("typeIconMapper")
public class TypeIconMapper {

	public String getTypeIconIDForDocument(Document document) {
		// A null document or storage gives a null type, which maps to "document" below.
		DocumentType type = document != null && document.getDocumentStorage() != null
				? document.getDocumentStorage().getDocumentType() : null;
		if (type == null || type.getFile_extension() == null) {
			return "document";
		}
		// PDF is checked before the category, so a PDF is never reported as "image".
		if (type.isPDF()) {
			return "pdf";
		}
		return "image".equals(type.getCategory()) ? "image" : "document";
	}
}
