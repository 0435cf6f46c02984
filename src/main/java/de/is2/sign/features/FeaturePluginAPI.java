/*
 * Names the licensable feature "Plugin API" by the ID module_pluginapi, with no additional feature
 * IDs to match against.
 */
package de.is2.sign.features;

public class FeaturePluginAPI implements LicensableFeatureInfo {
    public static final String ID = "module_pluginapi";
    
    @Override
    public String getFeatureID() {
        return ID;
    }

    @Override
    public String[] getAdditionalFeatureIDs() {
        return new String[0];
    }

    public String getFeatureDescription() {
        return "Plugin API";
    }
}
