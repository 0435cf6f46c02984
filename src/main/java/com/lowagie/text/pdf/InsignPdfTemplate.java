package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;

import java.io.IOException;

/**
 * A form XObject showing a signature image, marked with the signer's role and display name in an
 * <code>/INSI_Meta</code> dictionary (<code>/INSI_Role</code>, <code>/INSI_DisplayName</code>), so
 * that signatures of a role can be found again later.
 */
public class InsignPdfTemplate extends PdfTemplate {

	private final String role;
	private final String displayname;

	/**
	 * @param image the image, positioned and scaled within the template
	 * @param rect the template takes the size of this rectangle
	 */
	public InsignPdfTemplate(PdfWriter writer, String role, String displayname, Image image, Rectangle rect)
			throws DocumentException {
		super(writer);
		this.role = role;
		this.displayname = displayname;
		// Absolute sizes keep the box positive when rect has its corners reversed.
		setBoundingBox(new Rectangle(Math.abs(rect.getWidth()), Math.abs(rect.getHeight())));
		addImage(image);
	}

	/**
	 * The meta dictionary is added whenever the form XObject stream is built, so it is written
	 * into the stored stream dictionary.
	 */
	@Override
	PdfStream getFormXObject(int compressionLevel) throws IOException {
		PdfStream stream = super.getFormXObject(compressionLevel);
		PdfDictionary meta = new PdfDictionary();
		meta.put(new PdfName("INSI_Role"), new PdfString(role));
		// A null display name is left out, while the role is always written.
		if (displayname != null) {
			meta.put(new PdfName("INSI_DisplayName"), new PdfString(displayname));
		}
		stream.put(new PdfName("INSI_Meta"), meta);
		return stream;
	}
}
