/*
 * Stand-in for JPedal's org.jpedal.fonts.FontMappings (commercial JPedal is served by no registry).
 * The stand-in renders with PDFBox, whose font mapper substitutes missing fonts by itself.
 */
package org.jpedal.fonts;

public class FontMappings {

	/**
	 * Sets up the replacements for fonts a PDF uses but does not embed; PDFBox does this itself.
	 */
	public static void setFontReplacements() {
	}
}
