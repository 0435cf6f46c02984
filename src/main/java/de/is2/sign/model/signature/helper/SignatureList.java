package de.is2.sign.model.signature.helper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * All signature meta data of a document.
 */
@Data
@XmlRootElement(name = "signaturliste")
public class SignatureList {
	/**
	 * Starts as an empty list and is null only if the setter replaces it with null.
	 */
	private List<SignatureMetaData> signatures = new ArrayList<SignatureMetaData>();
}
