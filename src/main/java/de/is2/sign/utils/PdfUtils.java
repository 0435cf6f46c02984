/*
 * Detects PDF/A documents from their output intents and XMP metadata and chooses fonts to match. A
 * PDF/A document gets an embedded FreeSans registered with FontFactory; any other document gets a
 * non-embedded standard font. Both use Cp1252 encoding, and any Font built here has size 6.
 */
package de.is2.sign.utils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.service.Log;

import java.awt.Color;
import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Utility class for general use PDF requirements.
 */
@Component
@Scope("singleton")
public class PdfUtils {

	/**
	 * determines if a PDF is PDF/A or not
	 * 
	 * A PDF has an "OutputIntents" array in its catalog. The S entry of its first
	 * dictionary ends with GTS_PDFA1 if the document is a PDF/A document.
	 * 
	 * @param reader the PdfReader
	 * @return true if the first output intent has the subtype GTS_PDFA1
	 */
	public boolean isPdfA(PdfReader reader) {

		PdfDictionary catalog = reader.getCatalog();

		if (catalog.contains(PdfName.OUTPUTINTENTS)) {

			PdfArray outputIntents = catalog.getAsArray(PdfName.OUTPUTINTENTS);
			// Only the first output intent is examined; later intents are ignored.
			PdfDictionary outputIntentsDic = outputIntents.getAsDict(0);

			if (outputIntentsDic.contains(PdfName.S)) {

				PdfName S = (PdfName) outputIntentsDic.get(PdfName.S);

				// decodeName turns the name token, for example /GTS_PDFA1, into plain text, and
				// endsWith makes the leading slash irrelevant.
				String pdfType = PdfName.decodeName(S.toString());
				if (pdfType.endsWith("GTS_PDFA1")) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public boolean isPdfA1(PdfReader reader) {
		try {
			if (isPdfA(reader) && reader.getMetadata() != null) {
				String metadata = new String(reader.getMetadata(), "UTF-8");
				// Matches the part number only in element form in the XMP text. A part written as
				// an attribute does not match, so the result is false.
				return metadata.contains("pdfaid:part>1</pdfaid:part>");
			} else {
				return false;
			}
		} catch (IOException e) {
			Log.jlog.error(e);
			return false;
		}
	}

	public Font getFont(PdfReader reader, Color color)
			throws DocumentException, IOException {
		Font font;
		// PDF/A requires embedded fonts, so this branch uses the embedded FreeSans.
		if (isPdfA(reader)) {
			font = makeFont(color);
		} else {
			font = new Font(makeBaseFont(), 6f, Font.NORMAL, color);
		}
		return font;
	}

	public BaseFont getBaseFont(PdfReader reader, Color color)
			throws DocumentException, IOException {
		return getBaseFont(reader, color, "Helvetica");
	}

	public BaseFont getBaseFont(PdfReader reader, Color color, String fontName)
			throws DocumentException, IOException {
		BaseFont font;
		if (isPdfA(reader)) {
			// fontName is used only for documents that are not PDF/A.
			font = makeFont(color).getBaseFont();
		} else {
			font = makeBaseFont(fontName);
		}
		return font;
	}

	public BaseFont makeSubstutionFont(Color color) {
		return makeFont(color).getBaseFont();
	}

	private BaseFont makeBaseFont() throws DocumentException, IOException {
		return makeBaseFont("Helvetica");
	}

	private BaseFont makeBaseFont(String font) throws DocumentException,
			IOException {
		return BaseFont.createFont(font, "Cp1252", false);
	}

	private com.lowagie.text.Font makeFont(Color color) {
		// Registration happens once per JVM under the alias FreeSans, and FontFactory must be able
		// to resolve FreeSans.ttf from that path.
		if (false == FontFactory.isRegistered("FreeSans")) {
			FontFactory.register("FreeSans.ttf", "FreeSans");
		}
		return FontFactory.getFont("FreeSans", "Cp1252", true, 6f, Font.NORMAL,
				color);
	}

}
