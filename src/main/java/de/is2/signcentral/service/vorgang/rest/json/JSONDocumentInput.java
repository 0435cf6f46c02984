/*
 * Lombok-generated bean that carries one document's metadata together with its signatures.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class JSONDocumentInput {
	/**
	 * Starts empty; signatures use Lombok value equality, so equal entries collapse into one.
	 */
	private Set<JSONSignatureInput> signatures = new HashSet<>();
	private String docid;
	private String displayname;
	private String fileExtension;
	private Integer numberOfPages;
	private Boolean uploadedByUser;
}
