package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Writes the facts of a confirmed hand-out (Aushändigung) as entries of the PDF's document
 * information dictionary and stores the stamped PDF back into the document.
 */
@Component
public class AushandigenMetaStamper {

	/**
	 * @param appendMode write an incremental update (keeps existing signatures valid) where the
	 *            document allows it
	 */
	public void stampMetaInformation(Document document, Map<String, String> metaInfos, boolean appendMode, Session session)
			throws IOException, DocumentException, DocumentStoreException {
		String pwd = document.getOwnerPasswordForReading();
		PdfReader reader;
		try (InputStream in = document.createInputStream()) {
			// Only a null password becomes null; an empty one is passed on as an empty array.
			reader = new PdfReader(in, pwd == null ? null : pwd.getBytes("UTF-8"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Append mode is used only when it is requested and the document allows it; '\0' keeps the
		// PDF version.
		PdfStamper stamper = new PdfStamper(reader, out, '\0', appendMode && document.isCanWriteInAppendMode());
		HashMap<String, String> info = new HashMap<String, String>(metaInfos);
		stamper.setMoreInfo(info);
		// Closing writes the PDF into out, so it must come before toByteArray.
		stamper.close();
		reader.close();
		// The stored document is replaced by the stamped version.
		document.write(new ByteArrayInputStream(out.toByteArray()));
		Log.jlog.info("Hand-out information stamped into document " + document.getId() + " of session " + session.getId());
	}
}
