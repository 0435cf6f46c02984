/*
 * Stand-in for JPedal's org.jpedal.objects.acroforms.GUIData (commercial JPedal is served by no
 * registry): the form fields of the open document, per page, read with PDFBox.
 */
package org.jpedal.objects.acroforms;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.jpedal.objects.raw.FormObject;

public class GUIData {

	private final PDDocument document;

	public GUIData(PDDocument document) {
		this.document = document;
	}

	/**
	 * The widgets of all terminal fields; element n holds those of (1-based) page n.
	 */
	@SuppressWarnings("unchecked")
	public List<FormObject>[] getFormList(boolean all) {
		int pages = document.getNumberOfPages();
		List<FormObject>[] result = new List[pages + 1];
		for (int i = 0; i <= pages; i++) {
			result[i] = new ArrayList<FormObject>();
		}
		PDAcroForm form = document.getDocumentCatalog().getAcroForm();
		if (form == null) {
			return result;
		}
		Map<COSDictionary, PDField> fields = new HashMap<COSDictionary, PDField>();
		for (PDField field : form.getFieldTree()) {
			for (PDAnnotationWidget widget : field.getWidgets()) {
				fields.put(widget.getCOSObject(), field);
			}
		}
		try {
			for (int i = 0; i < pages; i++) {
				for (PDAnnotation annot : document.getPage(i).getAnnotations()) {
					PDField field = fields.get(annot.getCOSObject());
					if (field != null) {
						result[i + 1].add(new FormObject(annot.getCOSObject(), objectNumber(annot.getCOSObject()),
								field.getFieldType(), field.getValueAsString()));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return result;
	}

	private int objectNumber(COSDictionary dict) {
		for (COSObject obj : document.getDocument().getObjects()) {
			if (obj.getObject() == dict) {
				return (int) obj.getObjectNumber();
			}
		}
		return -1;
	}
}
