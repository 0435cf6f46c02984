package de.is2.sign.util;

import org.apache.commons.lang3.StringEscapeUtils;

public class EscapeHelper {
  /**
   * HTML-escapes the text, then turns German umlauts, ß and & back into literal characters; quotes
   * and angle brackets stay escaped.
   */
  public static String escapeForJs(final String s) {
    String ret = StringEscapeUtils.escapeHtml4(s);
    ret = ret.replaceAll("&auml;", "ä");
    ret = ret.replaceAll("&ouml;", "ö");
    ret = ret.replaceAll("&uuml;", "ü");
    ret = ret.replaceAll("&szlig;", "ß");

    // Runs last, so input such as "&lt;" becomes "&amp;lt;" and then "&lt;" again.
    ret = ret.replaceAll("&amp;", "&");
    return ret;
  }

}
