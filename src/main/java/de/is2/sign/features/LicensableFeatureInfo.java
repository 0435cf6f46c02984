package de.is2.sign.features;

/**
 * A feature that a licence key can switch on. Implementations in this package are found by
 * {@link de.is2.sign.license.LicenseHandlerImpl} and need a public no-argument constructor.
 */
public interface LicensableFeatureInfo {

	/**
	 * @return the id a licence key lists to enable this feature, e.g. "module_qes"
	 */
	String getFeatureID();

	/**
	 * @return further ids that are enabled together with this feature
	 */
	String[] getAdditionalFeatureIDs();

	/**
	 * @return a short description shown in the licence administration
	 */
	String getFeatureDescription();
}
