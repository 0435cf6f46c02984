package de.is2.sign.engine.bipro;

import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

/**
 * Embeds files as attachments of a PDF that is being written.
 */
@Component("PDFAttachmentEngine")
public class PDFAttachmentEngine {

	/**
	 * Embeds the stream's content as a file attachment with the given file name.
	 */
	public void addAttachment(PdfWriter writer, InputStream content, String filename) throws IOException {
		// The stream is read fully into memory and is not closed here. The file name also serves
		// as the attachment description.
		PdfFileSpecification spec = PdfFileSpecification.fileEmbedded(writer, null, filename, IOUtils.toByteArray(content));
		writer.addFileAttachment(filename, spec);
	}
}
