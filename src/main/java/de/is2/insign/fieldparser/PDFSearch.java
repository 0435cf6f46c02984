/*
 * Thin wrapper that runs a regular expression over a PDF's text and returns the hits with their
 * positions. Each find builds a fresh PDFRegExpTextStripper through createStripper, so nothing is
 * kept between calls; the text search converter calls createStripper directly to reuse one
 * stripper for several patterns.
 */
package de.is2.insign.fieldparser;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFRegExpTextStripper;
import org.apache.pdfbox.text.RefPoint;
import org.apache.pdfbox.util.ExtractResult;
import org.springframework.stereotype.Component;

@Component
public class PDFSearch {

	public List<ExtractResult> find(PDDocument document, Pattern pattern, RefPoint refPoint, RegExpGroupMatchConverter matchConverter) throws IOException {
		return createStripper(document).processlines(
				pattern, matchConverter, refPoint);
	}

	public List<ExtractResult> find(PDDocument document, Pattern pattern, RefPoint refPoint) throws IOException {
		return createStripper(document).processlines(pattern, refPoint);
	}

	protected PDFRegExpTextStripper createStripper(PDDocument document)
			throws IOException {
		return new PDFRegExpTextStripper(document);
	}

}
