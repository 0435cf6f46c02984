/*
 * Stand-in for JPedal's org.jpedal.objects.acroforms.AcroRenderer (commercial JPedal is served by no
 * registry): gives access to the form data of the open document.
 */
package org.jpedal.objects.acroforms;

import org.apache.pdfbox.pdmodel.PDDocument;

public class AcroRenderer {

	private final GUIData compData;

	public AcroRenderer(PDDocument document) {
		this.compData = new GUIData(document);
	}

	public GUIData getCompData() {
		return compData;
	}
}
