package de.is2.sign.model.signature.helper;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A signature together with the configuration of its field, as embedded into the signed PDF.
 */
@Data
@XmlRootElement(name = "signaturmetadaten")
public class SignatureMetaData {
	/**
	 * Two instances are equal only when they hold the same data and config objects, as neither
	 * class overrides equals.
	 */
	private SignatureData data;
	private SignatureConfig config;
}
