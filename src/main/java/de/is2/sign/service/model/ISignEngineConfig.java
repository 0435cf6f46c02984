/*
 * Reads and writes the signing engine settings: quality scale, the FormFlatteningMode, script
 * removal, timestamp authority use and biometric data embedding. getQualityscale returns a boxed
 * Double, so it may be null, unlike the boolean flags.
 */
package de.is2.sign.service.model;

import javax.persistence.Embeddable;

@Embeddable
public interface ISignEngineConfig {
	Double getQualityscale ();

	void setQualityscale (Double qualityscale);

	FormFlatteningMode getFormflattening ();

	void setFormflattening (FormFlatteningMode formflattening);

	void setRemoveScripts (boolean pdfremovescripts);

	boolean isRemoveScripts ();

	boolean isTsaEnabled ();

	void setTsaEnabled (boolean tsaEnabled);

	boolean isEmbedBiometricData ();

	void setEmbedBiometricData (boolean embedBiometricData);
}
