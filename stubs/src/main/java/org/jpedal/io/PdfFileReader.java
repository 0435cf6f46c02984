/*
 * Stand-in for JPedal's org.jpedal.io.PdfFileReader (commercial JPedal is served by no registry):
 * reads page objects of the open document with PDFBox.
 */
package org.jpedal.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jpedal.objects.raw.PageObject;

public class PdfFileReader {

	/**
	 * Size limit (bytes) up to which JPedal keeps files in memory; -1 keeps every file there. The
	 * stand-in always works in memory.
	 */
	public static int alwaysCacheInMemory = 16384;

	private final PDDocument document;

	public PdfFileReader(PDDocument document) {
		this.document = document;
	}

	/**
	 * Attaches the page of the object's (1-based) page number.
	 */
	public void readObject(PageObject pageObject) {
		pageObject.setPage(document.getPage(pageObject.getPageNumber() - 1));
	}

	/**
	 * The page's decoded content stream.
	 */
	public byte[] readPageIntoStream(PageObject pageObject) {
		PDPage page = pageObject.getPage();
		try (InputStream in = page.getContents()) {
			return in == null ? new byte[0] : IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The page dictionary as text (keys, values and references of the object).
	 */
	public byte[] readObjectData(PageObject pageObject) {
		return pageObject.getPage().getCOSObject().toString().getBytes(StandardCharsets.UTF_8);
	}
}
