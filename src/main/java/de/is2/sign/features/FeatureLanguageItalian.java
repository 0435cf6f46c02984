/*
 * Describes the licensable Italian language pack feature, identified as lang_it, with lang_any as
 * its one additional ID.
 */
package de.is2.sign.features;

public class FeatureLanguageItalian implements LicensableFeatureInfo {

	@Override
	public String getFeatureID() {
		return "lang_it";
	}

	@Override
	public String[] getAdditionalFeatureIDs() {
		return new String[] { "lang_any" };
	}

	@Override
	public String getFeatureDescription() {
		return "Italian language pack";
	}
}
