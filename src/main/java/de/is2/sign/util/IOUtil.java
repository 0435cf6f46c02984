package de.is2.sign.util;

import org.apache.commons.lang3.StringUtils;

public class IOUtil {

  /**
   * L&ouml;scht alle unzul&auml;ssigen Zeichen aus einem Dateinamen (f&uuml;r Dateisystem und Outlook-Kompatibilit&auml;t)
   */
  public static String makefilename(String filename) {
    if (StringUtils.isNotEmpty(filename)) {
      // Empty or null input gives "". Trimming comes before replacement, so a trailing tab becomes
      // an inner space only when it is surrounded by text.
      filename = filename.trim();

      // Turns tabs and newlines to a space
      filename = filename.replaceAll("[\\t\\n\\r\\f\\a\\e]", " ");

      // These are not allowed for windows:
      filename = filename.replaceAll("[:\\\\/*?|<>';]", "_");

      // May not be allowed by OS and are not allowed by Outlook
      filename = filename.replaceAll("[^\\x00-\\xFF]+", "_");

      return filename;
    } else {
      return "";
    }
  }

  /**
   * Only German umlauts are spelled out; ß stays as it is.
   */
  public static String makefilenameForMail(String filename) {
    filename = makefilename(filename);
    filename = filename.replaceAll("Ä", "Ae").replaceAll("ä", "ae");
    filename = filename.replaceAll("Ö", "Oe").replaceAll("ö", "oe");
    filename = filename.replaceAll("Ü", "Ue").replaceAll("ü", "ue");
    return filename;
  }

  /**
   * Ersetzt die Zeichen &lt;, $ und &gt; durch Unterstriche.
   */
  public static String cleanVorgangsname(String filename) {
    if (StringUtils.isNotEmpty(filename)) {
      filename = filename.replaceAll("[<$>]", "_");
      return filename;
    } else {
      return "";
    }
  }
}
