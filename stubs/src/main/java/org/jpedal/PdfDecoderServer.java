/*
 * Stand-in for commercial JPedal's org.jpedal.PdfDecoderServer, which no registry serves. It opens
 * the PDF and renders pages with PDFBox 2's PDFRenderer, so the page images are real; only the
 * members PDF2BitmapJPedal calls are here.
 */
package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jpedal.constants.JPedalSettings;
import org.jpedal.exception.PdfException;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.AcroRenderer;

public class PdfDecoderServer {

	private final Map<Integer, Object> settings = new HashMap<Integer, Object>();
	private PDDocument document;

	/**
	 * @param render whether pages are rendered (always so here)
	 */
	public PdfDecoderServer(boolean render) {
	}

	/**
	 * Registers a JPedal handler of the given type; PDFBox needs none.
	 */
	public void addExternalHandler(Object handler, int type) {
	}

	public void openPdfArray(byte[] data, String password) throws PdfException {
		try {
			document = PDDocument.load(data, password == null ? "" : password);
		} catch (IOException e) {
			throw new PdfException("Cannot open PDF", e);
		}
	}

	public void modifyNonstaticJPedalParameters(Map<Integer, Object> values) {
		settings.putAll(values);
	}

	/**
	 * Text is part of the rendered page anyway.
	 */
	public void useTextExtraction() {
	}

	/**
	 * Renders the (1-based) page. With EXTRACT_AT_PAGE_SIZE the page is scaled to fit the
	 * {width, height} box (to fill it when ALLOW_PAGES_SMALLER_THAN_PAGE_SIZE is off), else at 72
	 * dpi.
	 */
	public BufferedImage getPageAsHiRes(int page) throws PdfException {
		try {
			PDPage pdPage = document.getPage(page - 1);
			PDRectangle box = pdPage.getCropBox();
			boolean turned = pdPage.getRotation() % 180 != 0;
			float pw = turned ? box.getHeight() : box.getWidth();
			float ph = turned ? box.getWidth() : box.getHeight();
			float scale = 1f;
			String[] size = (String[]) settings.get(JPedalSettings.EXTRACT_AT_PAGE_SIZE);
			if (size != null && size.length == 2) {
				float w = Float.parseFloat(size[0].trim());
				float h = Float.parseFloat(size[1].trim());
				if (Boolean.TRUE.equals(settings.get(JPedalSettings.USE_INT_PAGE_SIZE_FOR_SCALING))) {
					w = (int) w;
					h = (int) h;
				}
				boolean smaller = !Boolean.FALSE.equals(settings.get(JPedalSettings.ALLOW_PAGES_SMALLER_THAN_PAGE_SIZE));
				scale = smaller ? Math.min(w / pw, h / ph) : Math.max(w / pw, h / ph);
			}
			return new PDFRenderer(document).renderImage(page - 1, scale, ImageType.RGB);
		} catch (IOException | RuntimeException e) {
			throw new PdfException("Cannot render page " + page, e);
		}
	}

	/**
	 * Forms are read on demand from the open document, so nothing is decoded ahead.
	 */
	public void decodePage(int page) {
	}

	public AcroRenderer getFormRenderer() {
		return new AcroRenderer(document);
	}

	public PdfObjectReader getIO() {
		return new PdfObjectReader(document);
	}

	public void closePdfFile() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				// nothing left to release
			}
			document = null;
		}
	}
}
