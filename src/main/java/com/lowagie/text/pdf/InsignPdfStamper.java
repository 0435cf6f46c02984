package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;

/**
 * PdfStamper whose form fields are {@link InsignAcroFields} and whose signing stamper carries an
 * {@link InsignPdfSignatureAppearance}; it can also add templates directly to the document.
 */
public class InsignPdfStamper extends PdfStamper {

	private InsignPdfSignatureAppearance sigApp;

	public InsignPdfStamper(PdfReader reader, OutputStream os) throws DocumentException, IOException {
		super(reader, os);
	}

	public InsignPdfStamper(PdfReader reader, OutputStream os, char pdfVersion, boolean append)
			throws DocumentException, IOException {
		super(reader, os, pdfVersion, append);
	}

	/**
	 * A stamper for signing, as {@link PdfStamper#createSignature(PdfReader, OutputStream, char, java.io.File, boolean)}
	 * without a temporary file: the document is kept in memory until the signature is written.
	 */
	public static InsignPdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, boolean append)
			throws DocumentException, IOException {
		// The whole output goes to this in-memory buffer, so memory use grows with the size of the
		// document.
		ByteBuffer bout = new ByteBuffer();
		InsignPdfStamper stp = new InsignPdfStamper(reader, bout, pdfVersion, append);
		stp.sigApp = new InsignPdfSignatureAppearance(stp.stamper);
		stp.sigApp.setSigout(bout);
		stp.sigApp.setOriginalout(os);
		stp.sigApp.setStamper(stp);
		PdfDictionary catalog = reader.getCatalog();
		PdfDictionary acroForm = (PdfDictionary) PdfReader.getPdfObject(catalog.get(PdfName.ACROFORM), catalog);
		if (acroForm != null) {
			// NeedAppearances is removed so that field appearances are not regenerated over signed
			// content. markUsed makes the stamper write the changed AcroForm dictionary.
			acroForm.remove(PdfName.NEEDAPPEARANCES);
			stp.stamper.markUsed(acroForm);
		}
		return stp;
	}

	@Override
	public PdfSignatureAppearance getSignatureAppearance() {
		return sigApp;
	}

	@Override
	public AcroFields getAcroFields() {
		// The fields object is replaced once; later calls return the same instance.
		if (!(stamper.acroFields instanceof InsignAcroFields)) {
			stamper.acroFields = new InsignAcroFields(getReader(), stamper);
		}
		return stamper.acroFields;
	}

	public PdfName addDirectTemplateSimple(PdfTemplate template, PdfName forcedName) {
		return stamper.addDirectTemplateSimple(template, forcedName);
	}

	/**
	 * Closes the document; a signing stamper is signed with the appearance's crypto data first.
	 */
	@Override
	public void close() throws DocumentException, IOException {
		// A stamper not made by createSignature has no appearance and closes normally.
		if (sigApp == null) {
			super.close();
			return;
		}
		// preClose reserves the /Contents space and fixes the byte ranges that are fed to the
		// signer below.
		sigApp.preClose();
		PdfSigGenericPKCS sig = sigApp.getSigStandard();
		PdfLiteral lit = (PdfLiteral) sig.get(PdfName.CONTENTS);
		byte[] buf = new byte[8192];
		int n;
		InputStream inp = sigApp.getRangeStream();
		try {
			// The whole range stream is fed to the signer; a read returning 0 or -1 ends the loop.
			while ((n = inp.read(buf)) > 0) {
				sig.getSigner().update(buf, 0, n);
			}
		} catch (SignatureException se) {
			throw new ExceptionConverter(se);
		}
		// The reserved length counts two hex digits per byte plus the two angle brackets, so 8194
		// gives a 4096-byte buffer. A shorter signature is padded with zero bytes, and a longer
		// one makes arraycopy throw IndexOutOfBoundsException.
		buf = new byte[(lit.getPosLength() - 2) / 2];
		byte[] bsig = sig.getSignerContents();
		System.arraycopy(bsig, 0, buf, 0, bsig.length);
		PdfDictionary dic = new PdfDictionary();
		dic.put(PdfName.CONTENTS, new PdfString(buf).setHexWriting(true));
		sigApp.close(dic);
		// Closing the signing stamper also closes its reader.
		getReader().close();
	}
}
