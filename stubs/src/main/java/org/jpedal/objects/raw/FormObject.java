/*
 * Stand-in for JPedal's org.jpedal.objects.raw.FormObject (commercial JPedal is served by no
 * registry): a form field widget, read from PDFBox's field dictionary. Only the JPedal key ids
 * PDF2BitmapJPedal uses are known (38 = V, 1568843969 = Filter, 1216184967 = Contents).
 */
package org.jpedal.objects.raw;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

public class FormObject {

	/** JPedal's form type of signature fields. */
	public static final int SIGNATURE = 11;

	private static final Map<Integer, COSName> KEYS = new HashMap<Integer, COSName>();

	static {
		KEYS.put(38, COSName.V);
		KEYS.put(1568843969, COSName.FILTER);
		KEYS.put(1216184967, COSName.CONTENTS);
	}

	private final COSDictionary dict;
	private final int objectRefID;
	private final int formType;
	private final String formValue;

	public FormObject(COSDictionary dict, int objectRefID, String fieldType, String formValue) {
		this.dict = dict;
		this.objectRefID = objectRefID;
		this.formType = "Sig".equals(fieldType) ? SIGNATURE : 0;
		this.formValue = formValue;
	}

	public int getFormType() {
		return formType;
	}

	public int getObjectRefID() {
		return objectRefID;
	}

	public String getFormValue() {
		return formValue;
	}

	/**
	 * The sub-dictionary under the key id, or null.
	 */
	public FormObject getDictionary(int key) {
		COSBase value = dict.getDictionaryObject(KEYS.get(key));
		return value instanceof COSDictionary ? new FormObject((COSDictionary) value, -1, null, null) : null;
	}

	/**
	 * The string or name under the key id; empty when absent.
	 */
	public String getTextStreamValue(int key) {
		COSBase value = dict.getDictionaryObject(KEYS.get(key));
		if (value instanceof COSString) {
			return ((COSString) value).getString();
		}
		return value instanceof COSName ? ((COSName) value).getName() : "";
	}

	/**
	 * The bytes of the string under the key id; empty when absent.
	 */
	public byte[] getTextStreamValueAsByte(int key) {
		COSBase value = dict.getDictionaryObject(KEYS.get(key));
		return value instanceof COSString ? ((COSString) value).getBytes() : new byte[0];
	}
}
