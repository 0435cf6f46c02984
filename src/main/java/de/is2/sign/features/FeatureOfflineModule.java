/*
 * Registers the offline module as a licensable feature with the fixed ID "module_offline", no
 * extra feature IDs, and a display description.
 */
package de.is2.sign.features;

public class FeatureOfflineModule implements LicensableFeatureInfo {

	/**
	 * Unique ID of this feature
	 */
	public static final String ID = "module_offline";
	
	@Override
	public String getFeatureID() {
		return ID;
	}

	@Override
	public String[] getAdditionalFeatureIDs() {
		return new String[0];
	}

	@Override
	public String getFeatureDescription() {
		return "Offline Module";
	}

}
