/*
 * Stand-in for JPedal's org.jpedal.io.PdfObjectReader (commercial JPedal is served by no registry):
 * object access to the open document through PDFBox.
 */
package org.jpedal.io;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfObjectReader {

	private final PDDocument document;
	private final PdfFileReader objectReader;

	public PdfObjectReader(PDDocument document) {
		this.document = document;
		this.objectReader = new PdfFileReader(document);
	}

	/**
	 * The reference ("n g R") of the (1-based) page's object.
	 */
	public String getReferenceforPage(int page) {
		COSDictionary dict = document.getPage(page - 1).getCOSObject();
		for (COSObject obj : document.getDocument().getObjects()) {
			if (obj.getObject() == dict) {
				return obj.getObjectNumber() + " " + obj.getGenerationNumber() + " R";
			}
		}
		return null;
	}

	public PdfFileReader getObjectReader() {
		return objectReader;
	}
}
