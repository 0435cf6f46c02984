/*
 * Answers an upload with a success message and the ID of the uploaded document, plus the inherited
 * error code and message.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort auf einen Upload.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Ergebnis eines Uploads")
public class JSONUploadResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Erfolgsmeldung")
	private String success;

	@DocumentedType("ID des hochgeladenen Dokuments")
	private String docid;
}
