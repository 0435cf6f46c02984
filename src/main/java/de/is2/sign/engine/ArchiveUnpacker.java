/*
 * Unpacks an uploaded ZIP archive into documents of the current session. Each entry whose
 * normalised name ends in .pdf, or in one of six image extensions, becomes a new Document from the
 * given creator, filled with the entry's bytes. PDFs then go through BiPRO and form-field
 * auto-configuration, while images get a page count and thumbnails. An entry whose name starts
 * with "summary" and has none of those extensions sets the session summary text, and any other
 * entry is only logged. The returned count covers PDF and image documents only.
 */
package de.is2.sign.engine;

import com.lowagie.text.DocumentException;

import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.engine.pdf2bmp.PDF2BitmapProvider;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.Product;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Stellt die Methoden zum Entpacken von Archiven bereit
 */
@Component
@Scope("prototype")
public class ArchiveUnpacker {
	
	/**
	 * Injected by bean name; the class is prototype-scoped, so each lookup gets its own unpacker
	 * with these collaborators wired in.
	 */
	@Autowired
	@Qualifier("biPROAutoConfigure")
	private BiPROAutoConfigure biproautoconfig;
	
	@Autowired
	@Qualifier("formFieldsAutoConfigure")
	private FormFieldsAutoConfigure formautoconfig;
	
	@Autowired
	@Qualifier("documentParser")
	private DocumentParser documentParser;
	
    @Autowired
    @Qualifier("pdf2imgprovider")
    private PDF2BitmapProvider pDF2BitMapProvider;
	
	
	/**
	 * Reads all entries of the archive in header order, each fully into memory, and returns how
	 * many documents were created; a failing entry throws out of the loop, so documents created
	 * before it already exist.
	 */
	public int unpackArchive(Session session, File tempfile, IDocumentCreator doccreate) throws IOException, DocumentStoreException, ZipException, InterruptedException, DocumentException, SignEngineException, SignatureReadException {
		ZipFile zipfile = new ZipFile(tempfile);
		List headers = zipfile.getFileHeaders();
		int unpackedfilescount = 0;
		for ( Object entry : headers ) {
			FileHeader header = (FileHeader) entry;
			String filename = header.getFileName();
			// The extension and prefix checks below run on the name returned here, not on the raw
			// archive name.
			filename = IOUtil.makefilename(filename);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if ( filename.toLowerCase().endsWith(".pdf") ) {
				Document doc = doccreate.createDocument(session);
				int lastdot = filename.lastIndexOf(".");
				// Drops the extension for the display name, e.g. "Antrag.pdf" becomes "Antrag"; a
				// name without a dot is kept whole.
				doc.setDisplayname(lastdot >= 0 ? filename.substring(0, lastdot) : filename);
				if ( !session.getProductList().isEmpty( ) ) {
					// Only the first product the session's product list yields is attached; an
					// empty list leaves the document without a product.
					doc.setProduct(session.getProductList().iterator().next());
				}//if
				BufferedInputStream zipstream = new BufferedInputStream(zipfile.getInputStream(header));
				try {
					IOUtils.copy(zipstream, data);
				}//try
				finally {
					IOUtils.closeQuietly(zipstream);
				}//finally
				// Adding to 0L widens the int buffer size to long; the uploaded size is then set
				// equal to it, as the entry is complete.
				doc.getDocumentStorage().setFileSize(0L+data.size());
				doc.getDocumentStorage().setDocumentType(DocumentType.PDF);
				doc.getDocumentStorage().setFileImage(data.toByteArray());
				doc.getDocumentStorage().setUploadedSize(doc.getDocumentStorage().getFileSize());
				// Auto-configuration runs after the file image is stored, since both configurers
				// work on the document as filled above.
				biproautoconfig.autoConfigureBiPRO262Document(doc, session);
				formautoconfig.autoConfigureFormFields(doc);
				Log.jlog.info("Zip Dokument '" + filename + "' erfolgreich entpackt.");
				unpackedfilescount++;
			}//if
	        else if ( filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".jpg") ||
	        		  filename.toLowerCase().endsWith(".tif") || filename.toLowerCase().endsWith(".gif") ||
	        		  filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".png") ) {
				Document doc = doccreate.createDocument(session);
				int lastdot = filename.lastIndexOf(".");
				doc.setDisplayname(lastdot >= 0 ? filename.substring(0, lastdot) : filename);
				if ( !session.getProductList().isEmpty( ) ) {
					doc.setProduct(session.getProductList().iterator().next());
				}//if
				// The type comes from the file name, and whether it can be signed decides the next
				// two flags: signable types become editable and not read-only, the rest read-only
				// and not editable.
				DocumentType type = doc.determineDocumentType(filename);
				doc.getDocumentStorage().setDocumentType(type);
				doc.setReadonly( !type.isCanbesigned( ) );
				doc.setAllowFormEditing(type.isCanbesigned( ) ? true : false);
	            BufferedInputStream zipstream = new BufferedInputStream(zipfile.getInputStream(header));
	            try {
	                IOUtils.copy(zipstream, data);
	            }//try
	            finally {
	                IOUtils.closeQuietly(zipstream);
	            }//finally
	            doc.getDocumentStorage().setFileSize(0L+data.size());
	            doc.getDocumentStorage( ).setFileImage(data.toByteArray( ));
	            doc.getDocumentStorage().setUploadedSize(doc.getDocumentStorage().getFileSize());
	    		//Anzahl der Seiten setzen
	    		doc.setNumberOfPages(documentParser.getNumberOfPages(doc));
	    		for ( int p = 0; p < doc.getNumberOfPages( ); p++ ) {
	                ByteArrayOutputStream thumbstream =new ByteArrayOutputStream();
	                // Renders a thumbnail of each page with the parameters built from the session
	                // and the flags set above.
	                getPDF2BitMapProvider().getPage(makeRenderParam(session, doc, p, true), thumbstream, doc.getOwnerPasswordForReading());
	                thumbstream.close();
	    		}//for
				Log.jlog.info("Zip Dokument '" + filename + "' erfolgreich entpackt.");
				unpackedfilescount++;
			}//if
			else if ( filename.toLowerCase().startsWith("summary") ) {
				BufferedInputStream zipstream = new BufferedInputStream(zipfile.getInputStream(header));
				try {
					IOUtils.copy(zipstream, data);
				}//try
				finally {
					IOUtils.closeQuietly(zipstream);
				}//finally
				// The bytes are decoded as UTF-8 regardless of the entry's encoding.
				session.setSummary(new String(data.toByteArray(), "UTF-8"));
				Log.jlog.info("Summary aus Zip Dokument '" + filename + "' erfolgreich entpackt.");
			}//if
			else {
				Log.jlog.info("Unbekannte Datei in Zip Dokument '" + filename + "' nicht entpackt.");
			}//else
			// Runs for every entry, including unknown ones; close errors are logged so they do not
			// abort the loop.
			closeQuietly(data);
		}//for
		return unpackedfilescount;
	}//unpackArchive(Session, File, IDocumentCreator)
	
	
    /**
     * Bundles page, session config, watermark config and transaction number for the bitmap
     * provider. Form fields are stripped only when form editing is explicitly true and the
     * document is not read-only; for images this matches whether the type can be signed.
     */
    private RenderParam makeRenderParam( Session session, Document document, int page, boolean makeThumbnail ) {
        RenderParam param = new RenderParam();
        param.setDocument(document);
        param.setPage(page);
        param.setSignengineConfig(session.getSignEngineConfig());
        param.setWatermarkConfig(session.getSessionConfigMutable().getWaterMarkConfig());
        param.setTransaktionsnummer(session.getTransaktionsnummer());
        param.setStripformfields(document.getAllowFormEditing() != null && document.getAllowFormEditing( ) && ! document.isReadonly( ));
        param.setMakeThumbnail(makeThumbnail);
        return param;
    }//makeRenderParam(session, document, page, makeThumbnail)
	
	
	private void closeQuietly( OutputStream stream ) {
        try {
            stream.close( );
        }//try
        catch (IOException ex) {
            Log.jlog.error(ex);
        }//catch
	}//closeQuietly(OutputStream)


	/**
	 * Setzt den documentParser.
	 * @param documentParser Der zu setzende documentParser.
	 */
	public void setDocumentParser(DocumentParser documentParser) {
		this.documentParser = documentParser;
	}//setDocumentParser(DocumentParser)

	/**
	 * @return documentParser
	 */
	public DocumentParser getDocumentParser( ) {
		return documentParser;
	}//getDocumentParser()
	
	/**
	 * Setzt den pDF2BitMapProvider.
	 * @param pDF2BitMapProvider Der zu setzende pDF2BitMapProvider.
	 */
	public void setPDF2BitMapProvider(PDF2BitmapProvider pDF2BitMapProvider) {
		// unpackArchive reaches the provider only through the getter, so a provider set here
		// replaces the injected one for thumbnail rendering.
		this.pDF2BitMapProvider = pDF2BitMapProvider;
	}//setPDF2BitMapProvider(PDF2BitmapProvider)

	/**
	 * @return pDF2BitMapProvider
	 */
	public PDF2BitmapProvider getPDF2BitMapProvider( ) {
		return pDF2BitMapProvider;
	}//getPDF2BitMapProvider()
	
}//class ArchiveUnpacker
