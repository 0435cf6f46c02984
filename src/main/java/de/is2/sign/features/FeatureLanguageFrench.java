/*
 * Describes the licensable French language pack feature, with ID "lang_fr" and "lang_any" as its
 * one additional ID.
 */
package de.is2.sign.features;

@SuppressWarnings({"WeakerAccess"})
public class FeatureLanguageFrench implements LicensableFeatureInfo
{

  @Override
  public String getFeatureID()
  {
    return "lang_fr";
  }


  @Override
  public String[] getAdditionalFeatureIDs()
  {
    // A new array is built on each call.
    return new String[] { "lang_any" };
  }


  @Override
  public String getFeatureDescription()
  {
    return "French language pack";
  }

}
