/*
 * Describes one licensable feature through constant values: its own identifier, one extra
 * identifier and a readable description.
 */
package de.is2.sign.features;

public class FeatureLanguageSpanish implements LicensableFeatureInfo {

    @Override
    public String getFeatureID() {
        return "lang_es";
    }

    @Override
    public String[] getAdditionalFeatureIDs() {
        // Builds a new one-element array on each call, so a caller changing it affects no other
        // caller.
        return new String[] {"lang_any"};
    }

    @Override
    public String getFeatureDescription() {
        return "Spanish language pack";
    }

}
