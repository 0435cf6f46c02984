/*
 * Describes the licensable qualified signature module feature with the ID module_qes, a fixed
 * description text and no additional feature IDs.
 */
package de.is2.sign.features;

public class FeatureQESModul implements LicensableFeatureInfo {

  public static final String ID = "module_qes";

  // ---------------------------------------------------------------------------

  @Override
  public String getFeatureID() {
    return ID;
  }

  @Override
  public String[] getAdditionalFeatureIDs() {
    return new String[] {
      // No additional features
    };
  }

  @Override
  public String getFeatureDescription() {
    return "Qualified Signature Module";
  }

}
