/*
 * Lombok @Data pair of session id and document id that points to one document, with both ids
 * required to be non-empty under Bean Validation.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONDocumentRef implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Die Session-ID")
	private String sessionid;
	
	@NotEmpty
	@DocumentedType("Die Dokument-ID")
	private String docid;

}
