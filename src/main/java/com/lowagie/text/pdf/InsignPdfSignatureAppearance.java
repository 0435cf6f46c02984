package com.lowagie.text.pdf;

/**
 * The signature appearance of an {@link InsignPdfStamper}; callers use it for external signing
 * (pre-close, range stream, close with the signature contents).
 */
public class InsignPdfSignatureAppearance extends PdfSignatureAppearance {

	/**
	 * Package-private, so only code in this package creates it, around the stamper's writer.
	 */
	InsignPdfSignatureAppearance(PdfStamperImp writer) {
		super(writer);
	}
}
