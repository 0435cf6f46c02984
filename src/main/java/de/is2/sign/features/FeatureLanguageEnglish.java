/*
 * Supplies fixed identifiers and a description for the English language pack feature.
 */
package de.is2.sign.features;

public class FeatureLanguageEnglish implements LicensableFeatureInfo {

    public String getFeatureID() {
        return "lang_en"; 
    }
    
    public String[] getAdditionalFeatureIDs() {
        // Builds a new one-element array on every call.
        return new String[] { "lang_any", 
        };
    }

    public String getFeatureDescription() {
        return "English language pack";
    }

}
