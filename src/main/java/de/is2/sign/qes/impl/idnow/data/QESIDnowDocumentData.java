package de.is2.sign.qes.impl.idnow.data;

import lombok.Data;

/**
 * Name and version of a document uploaded to an IDnow identification.
 */
@Data
public class QESIDnowDocumentData {
	private String name;
	/**
	 * getDocumentDefinition sets "1.0" for every document.
	 */
	private String version;
}
