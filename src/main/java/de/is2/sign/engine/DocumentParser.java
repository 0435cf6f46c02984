/*
 * Reads page geometry and page counts from a stored document, opening PDFs with iText and images
 * with ImageIO. The public methods are cached under the storage checksum, plus the page index
 * where a page is given. So a result is reused for any document with the same checksum, and a
 * fresh reader is only opened on a cache miss. Page indexes passed in are zero-based.
 */
package de.is2.sign.engine;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DocumentParser {

	/**
	 * Opens a new reader on every call, passing the owner password as UTF-8 bytes, or null when it
	 * is empty.
	 */
	protected PdfReader getPDFReader(Document doc) throws IOException, DocumentStoreException{
		return new PdfReader(doc.createInputStream(), 
				StringUtils.isNotEmpty(doc.getOwnerPasswordForReading())?doc.getOwnerPasswordForReading().getBytes("UTF-8"):null);
	}
	
	/**
	 * Liefert die Seitengroesse
	 * @param doc
	 * @param page
	 * @return die Seitengroesse als Rectangle, null wenn kein passender Bildleser gefunden wurde
	 * @throws DocumentStoreException 
	 * @throws IOException 
	 */
	@Cacheable(value="pdfparserpagesize", key="#p0.documentStorage.checksum.concat(#p1)")
	public Rectangle getPageSize(Document doc, int page) throws IOException, DocumentStoreException {
		if(doc.getDocumentStorage().getDocumentType().isPDF()){
			PdfReader reader = getPDFReader(doc);
			// iText pages are 1-based, so page 0 maps to page 1; the crop box is returned without
			// applying page rotation.
			return reader.getCropBox(page + 1);
		}//if
		else{
			// For images the page index is ignored: the first matching ImageIO reader gives the
			// size of image 0, or null when no reader accepts the stream.
			ImageInputStream in = ImageIO.createImageInputStream(doc.getDocumentStorage().createInputStream());
			try {
				final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if(!readers.hasNext()){
					return null;
				}
				ImageReader reader = readers.next();
				try {
					reader.setInput(in);
					return new Rectangle( 0, 0, reader.getWidth(0), reader.getHeight(0) );
				}
				finally {
					reader.dispose();
				}//finally
			}
			finally {
				if (in != null) in.close();
			}//finally
		}//else
	}//getPageSize()

    
	/**
	 * liefert die Seitenzahl der Datei
	 * @return die Seitenzahl
	 * @throws DocumentStoreException 
	 * @throws IOException 
	 */
	@Cacheable(value="pdfparsernumberofpages", key="#p0.documentStorage.checksum")
	public int getNumberOfPages(Document doc) throws IOException, DocumentStoreException  {
		// Returns -1 when the document, its storage or its type is missing; any non-PDF type
		// counts as one page.
		if(doc == null 
				|| doc.getDocumentStorage() == null
				|| doc.getDocumentStorage().getDocumentType() == null){
			return -1;
		}else if(doc.getDocumentStorage().getDocumentType().isPDF()){
			PdfReader reader = getPDFReader(doc);
			return reader.getNumberOfPages();
		}//else
        return 1;
	}//getNumberOfPages(Document)

	
	
	/**
	 * @param doc
	 * @return das Seitenverhaeltnis (Breite / Hoehe) je Seite
	 * @throws IOException 
	 * @throws DocumentStoreException 
	 */
	@Cacheable(value="pdfparserpageratio", key="#p0.documentStorage.checksum")
	public float[] getPageRatio(Document doc) throws IOException, DocumentStoreException {
		DocumentType type = (doc.getDocumentStorage().getDocumentType());
		if(type.isPDF()) {
			PdfReader reader = getPDFReader(doc);
			int pages = reader.getNumberOfPages();
			float[] ret = new float[pages];
			for(int i = 0; i < pages; i++){
				Rectangle rec = reader.getCropBox(i + 1);
				int rotation = reader.getPageRotation(i + 1);
				// Turns the box once per 90 degrees of rotation; e.g. a 595x842 crop box with
				// rotation 90 becomes 842x595, giving a ratio of about 1.414.
				while (rotation != 0) {
					rec = rec.rotate();
					rotation -= 90;
				}
				float h = rec.getHeight();
				float w = rec.getWidth();
				ret[i] = w/h;
			}
			return ret;
		}
		else {
			BufferedImage bimg = ImageIO.read(doc.getDocumentStorage().createInputStream());
			// An image is a single page, so the array has one entry, width divided by height.
			return new float[]{(float)bimg.getWidth()/bimg.getHeight()};
		}
	}

	/**
	 * Always returns the short side over the long side, at most 1; e.g. 595x842 gives about 0.707
	 * in both orientations.
	 */
	@Cacheable(value="pdfparseraspect", key="#p0.documentStorage.checksum.concat(#p1)")
	public double getPageAspectRatio(Document doc, int page) throws IOException, DocumentStoreException{
		 Rectangle size = getPageSize(doc, page);
		 final double pageWidth = size.getWidth();
		 final double pageHeight = size.getHeight();
		 if(pageWidth > pageHeight){
			 return pageHeight/pageWidth;
		 }else{
			 return pageWidth/pageHeight;
		 }
	}

}//class DocumentParser
