/*
 * Reads a PDF as PdfReader does, but hands out its form fields as InsignAcroFields.
 */
package com.lowagie.text.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * PdfReader whose form fields come as {@link InsignAcroFields}.
 */
public class InsignPdfReader extends PdfReader {

	public InsignPdfReader(byte[] pdf, byte[] ownerPassword) throws IOException {
		super(pdf, ownerPassword);
	}

	public InsignPdfReader(InputStream is, byte[] ownerPassword) throws IOException {
		super(is, ownerPassword);
	}

	@Override
	public AcroFields getAcroFields() {
		// A new instance on each call, with no writer attached.
		return new InsignAcroFields(this, null);
	}
}
