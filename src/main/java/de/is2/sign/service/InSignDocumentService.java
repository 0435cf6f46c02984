/*
 * Turns a session's documents into the PDF outputs it hands out, and edits uploaded PDFs page by
 * page. Every processed download goes through the sign engine's getProcessedDocument. The envelope
 * and zip methods run it once per document and gather the results as PDF attachments or zip
 * entries. Image uploads either become a new last page of an existing PDF or a new one-page PDF
 * document. deleteImage and attachImage keep the stored file, page count, added-page count,
 * per-page ratio JSON and field positions in step, and lock on the document while they write these
 * back.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.internal.PdfXConformanceImp;
import com.lowagie.text.xml.xmp.XmpWriter;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.ITextFactory;
import de.is2.sign.engine.bipro.PDFAttachmentEngine;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Stellt die notwendigen Zusatzfunktionalitä für inSign bereit
 *
 */
@Component
public class InSignDocumentService {
	/**
	 * Read through getSignEngine, so a subclass or a setSignEngine call can replace the engine
	 * used for every processed document.
	 */
	@Autowired
	protected ISignEngine signEngine;

	@Autowired
	@Qualifier("PDFAttachmentEngine")
	private PDFAttachmentEngine attachmentEngine;

	/**
	 * Chooses the attachment name in createEnvelope; getDocumentsZipped takes its own
	 * useDisplayName parameter, which hides this field.
	 */
	@Value("${mail.usedocumentdisplayname}")
	private boolean useDisplayName;
	
	/**
	 * Time zone ID used for the photo PDF file name timestamp; TimeZone.getTimeZone falls back to
	 * GMT for an ID it does not recognise.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;
	 
	@Autowired
	@Qualifier("documentParser")
	private DocumentParser documentParser;
	
	@Autowired
	private InSignBaseService baseService;
	
	/**
	 * Builds the stamper that attachImage uses to open an existing PDF with the document's owner
	 * password and append-mode flag.
	 */
	@Autowired
	ITextFactory iTextfactory;

	/**
	 * @param session  Die Session des Users
	 * @param inputStream InputStream auf das PDF
	 * @param outStream  OutputStream, auf den das fertige angereicherte PDF geschrieben wird
	 * @throws IOException wenn bei Input - und/ oder OutputStream ein Fehler auftritt
	 * @throws DocumentException wenn im PDF selbst ein Fehler passiert
	 */
	public void createEnvelope(Session session, InputStream inputStream,
			OutputStream outStream, boolean embedBioData) throws IOException,
			DocumentException, SignEngineException {
		// The stamper writes into a buffer, and the buffer is copied to outStream only after
		// stamper.close() has finished the whole PDF.
		ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(inputStream),
				returnstream);
		PdfWriter writer = stamper.getWriter();
		// Each document is processed through the five-argument overload, so roles are null and a
		// signed document also records a download event.
		for (Document doc : session.getDocumentList()) {
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			try { 
				writeProcessedDocument(outputstream, session, doc,  embedBioData, false);
			} catch(SignEngineException e) {
				// The buffer is closed before the failure is logged and wrapped again, which ends
				// the whole envelope; documents already attached stay only in the abandoned
				// stamper.
				outputstream.close();
				Log.jlog.error("Fehler beim signieren des Dokuments!", e); 
				throw new SignEngineException("Fehler beim signieren des Dokuments: "+e.getLocalizedMessage(), e);
			}
			String displayNameWithExtension = doc.getDisplayNameWithExtension();
			outputstream.close();
			// The attachment takes the display name with extension or the uploaded file name,
			// depending on the useDisplayName setting.
			attachmentEngine.addAttachment(
					writer,
					new ByteArrayInputStream(outputstream.toByteArray()), useDisplayName? displayNameWithExtension : doc.getUploadedFileName());
		}
		stamper.close();
		returnstream.close();
		// schreibe das Ergebnis in den OutputStream
		IOUtils.copy(new ByteArrayInputStream(returnstream.toByteArray()),
				outStream);
	}

	/**
	 * Passes the session's watermark, engine and timestamp settings together with the given roles.
	 * After writing, it adds a download event to the accounting adapter only when the document has
	 * been signed.
	 */
	public void writeProcessedDocument(OutputStream out, Session session, Document document, boolean embedBioData,  boolean ignoreflattenconfig, Set<String> roles) throws SignEngineException {	
			getSignEngine().getProcessedDocument(
					session.getSessionConfigMutable().getWaterMarkConfig(),
					session.getSignEngineConfig(), 
					document,
					session.getTransaktionsnummer(),
					out, 
					embedBioData, 
					ignoreflattenconfig, 
					session.getSessionConfigMutable().isShowHiddenSignatures(), 
					roles, 
					false,
					session.getSessionConfigMutable().getSignTimestampFormat());
			
			if(document.hasBeenSigned())
				baseService.getAccountingAdapter().addDownloadEvent(session);
	}
	
	public void writeProcessedDocument(OutputStream out, Session session, Document document, boolean embedBioData,  boolean ignoreflattenconfig) throws SignEngineException {
		// Delegates with roles set to null, so it also records the download event for signed
		// documents.
		this.writeProcessedDocument(out, session, document, embedBioData, ignoreflattenconfig, null);
		
	}
	
	public void writeProcessedDocument(OutputStream out, Session session, Document document, boolean embedBioData) throws SignEngineException {
		
		// Unlike the other overloads, this one always passes ignoreflattenconfig as false and
		// records no download event.
		getSignEngine().getProcessedDocument(
				session.getSessionConfigMutable().getWaterMarkConfig(),
				session.getSignEngineConfig(), 
				document,
				session.getTransaktionsnummer(),
				out, 
				embedBioData,
				false, 
				session.getSessionConfigMutable().isShowHiddenSignatures(),
				null,
				false,
				session.getSessionConfigMutable().getSignTimestampFormat()
				);
		
	}
	public void getDocumentsZipped(final OutputStream dest, Session session,
			Collection<Document> documents, boolean embedBiometricData,
			String password, String encMethod, boolean useDisplayName, boolean formOnly)
			throws ZipException, IOException, SignEngineException { 
		this.getDocumentsZipped(dest, session, documents, embedBiometricData,
				password, encMethod, useDisplayName, formOnly, null);
		
	}
	
	public void getDocumentsZipped(final OutputStream dest, Session session,
			Collection<Document> documents, boolean embedBiometricData,
			String password, String encMethod, boolean useDisplayName, boolean formOnly, Aushaendigung aushaendigung)
			throws ZipException, IOException, SignEngineException { 

		// Wraps dest without buffering the documents; each document is streamed straight into its
		// own entry.
		ZipOutputStream zos = new ZipOutputStream(dest);
		for (Document doc : documents) {
			ZipParameters params = new ZipParameters();

			// Encryption is set only for a non-empty password. An encMethod of "pkzip" (trimmed,
			// any case) selects standard zip encryption, and any other value, null included,
			// selects AES with a 256-bit key.
			if (password != null && password.length() > 0) {
				if(encMethod != null && encMethod.trim().equalsIgnoreCase("pkzip")) {	
					params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				} else {
					params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);	
					params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				}
				params.setEncryptFiles(true);
				params.setPassword(password);
			}
			// The entry's data comes from the stream rather than a file, which is why putNextEntry
			// receives null as its source file.
			params.setSourceExternalStream(true);
			// Two documents with the same name give two entries with the same name in the zip.
			params.setFileNameInZip(useDisplayName ? doc.getDisplayNameWithExtension() : doc.getUploadedFileName());
			zos.putNextEntry(null, params);
			// the sign engine closes the stream it writes to; the zip stream must stay open for the next entry
			writeProcessedDocument(new CloseShieldOutputStream(zos), session, doc,  embedBiometricData, formOnly);			
			// Größe wird nicht ermittelt, -1 als Platzhalter
			if(aushaendigung != null)
				aushaendigung.getDocSize().put(doc.getId(), new Integer(-1));

			// Each entry must be closed before the next putNextEntry, and finish then writes the
			// zip's central directory.
			zos.closeEntry();
		}
		zos.finish();
		zos.close();
	}

	public Document deleteImage(Session session, Document doc,
			int page) throws DocumentStoreException, IOException,
			DocumentException {

		ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
		InsignPdfReader insignPdfReader;
		// Without an owner password, the reader is opened with an empty byte array as the
		// password.
		if (doc.getOwnerPasswordForReading() != null) {
			
			insignPdfReader = new InsignPdfReader(doc.getDocumentStorage()
					.getFileImage(), doc.getOwnerPasswordForReading().getBytes("UTF-8"));
		} else {
			insignPdfReader = new InsignPdfReader(doc.getDocumentStorage()
					.getFileImage(), "".getBytes("UTF-8"));
		}
		
		PdfReader reader = (PdfReader)insignPdfReader;
		int pagesTotal = reader.getNumberOfPages();	
		int uploadedPages = doc.getAddedPages() != null ? doc.getAddedPages().intValue() : 0;
		// page is zero-based, and only pages among the last addedPages may be deleted. Example: 5
		// pages with 2 added allows page 3 or 4 and rejects the rest with the DocumentException
		// below.
		if (page >= pagesTotal-uploadedPages) {
			
			ArrayList<Integer> pagesToKeep = new ArrayList<Integer>();
			if (page > 0) {
				// The kept pages are one-based, so zero-based page p drops page p+1. Example: page
				// 3 of 5 keeps 1..3 and 5.
				pagesToKeep.addAll(ContiguousSet.create(Range.closed(1, page),
						DiscreteDomain.integers()));
			}

			if (page + 1 < pagesTotal) {
				pagesToKeep.addAll(ContiguousSet.create(
						Range.closed(page + 2, pagesTotal),
						DiscreteDomain.integers()));
			}

			// selectPages cuts the reader down to the kept pages, and the stamper below writes
			// only those pages to the buffer.
			reader.selectPages(pagesToKeep);
			InsignPdfStamper stamper = new InsignPdfStamper(reader,
					returnstream, '\0', false);
			stamper.close();
			returnstream.close();
			
			synchronized (doc) {
				// A signature may share its position object with its configuration, so each
				// position is moved only once.
				Set<PagePosition> moved = Collections.newSetFromMap(new IdentityHashMap<PagePosition, Boolean>());
				ArrayList<AnnotationData> removeList = new ArrayList<AnnotationData>();
				for (AnnotationData data : doc.getAnnotationMap()) {
					// Annotations and signatures are matched against the same zero-based page
					// index that was deleted; those on later pages move down by one page.
					if (data.getPosition().getPage() == page)
						removeList.add(data);
					else if (data.getPosition().getPage() > page && moved.add(data.getPosition()))
						data.getPosition().setPage(data.getPosition().getPage() - 1);
				}

				ArrayList<SignatureData> signRemoveList = new ArrayList<SignatureData>();
				for (SignatureData data : doc.getSignatureMap()) {
					if (data.getPosition().getPage() == page)
						signRemoveList.add(data);
					else if (data.getPosition().getPage() > page && moved.add(data.getPosition()))
						data.getPosition().setPage(data.getPosition().getPage() - 1);
				}
				// The configurations of the fields on the deleted page go with it.
				ArrayList<IFieldConfiguration> cfgRemoveList = new ArrayList<IFieldConfiguration>();
				// A config whose position was already moved is skipped even if it now matches
				// page. Example: deleting page 2 moves a signature from 3 to 2, and the config
				// sharing that position must not be removed.
				for (IFieldConfiguration cfg : Iterables.<IFieldConfiguration>concat(doc.getSignatureConfigMap(), doc.getAnnotationConfigMap()))
					if (cfg.getPosition() != null && cfg.getPosition().getPage() == page && !moved.contains(cfg.getPosition()))
						cfgRemoveList.add(cfg);
					else if (cfg.getPosition() != null && cfg.getPosition().getPage() > page && moved.add(cfg.getPosition()))
						cfg.getPosition().setPage(cfg.getPosition().getPage() - 1);
				// The combined list is removed from both config maps, since each map ignores
				// entries it does not hold.
				doc.getSignatureConfigMap().removeAll(cfgRemoveList);
				doc.getAnnotationConfigMap().removeAll(cfgRemoveList);
				doc.getSignatureMap().removeAll(signRemoveList);
				doc.getAnnotationMap().removeAll(removeList);
				doc.getDocumentStorage().setFileImage(returnstream.toByteArray());
				doc.getDocumentStorage().setFileSize(
						new Long(returnstream.size()));
				doc.getDocumentStorage().setUploadedSize(
						new Long(returnstream.size()));
				// The count uses pagesTotal from the reader before the page was selected away, so
				// it is one less than the old total.
				doc.setNumberOfPages(pagesTotal-1);
				doc.getDocumentStorage().resetCheckSum();
				// Ratios are a JSON float array with one width/height value per page, and the
				// entry at the deleted zero-based index is removed. A blank value is read as an
				// empty array.
				float[] pageRatioList = StringUtils.isNotBlank(doc.getRatios()) ? new ObjectMapper().readValue(doc.getRatios(), float[].class) : new float[0];
				pageRatioList = ArrayUtils.remove(pageRatioList, page);
				doc.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
				doc.setAddedPages(doc.getAddedPages()-1);
				return doc;
			}
		}
		returnstream.close();
		throw new DocumentException("Deleting Page "+(page+1)+" is not allowed");
	}
	public Document attachImage(Session session, Document doc,
			byte[] attachThis, String filename, DocumentType docType, HttpServletRequest request) throws DocumentException,
			IOException, DocumentStoreException {

		// Only an existing PDF gets the image as a new page; a null document or any other type
		// gets a new one-page PDF document from fillImagePdfInfos.
		if (doc != null && doc.getDocumentStorage().getDocumentType().isPDF()) {
			
			InputStream input = doc.getDocumentStorage()
					.createInputStream();
			ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
			PdfStamper stamper = iTextfactory.createStamper(0, 0, returnstream, input, doc.getDisplaynameNullAsEmpty(), session.getTransaktionsnummer(),doc.getOwnerPasswordForReading(), doc.isCanWriteInAppendMode());
			
			// One more than the current page count, so insertPage appends after the last page, and
			// the same number addresses the new page and becomes the stored page count.
			int numberOfPages = stamper.getReader().getNumberOfPages()+1;
			
			Image img = Image.getInstance(attachThis);
			img.setAlt(filename);
			// Portrait A4 when the image is taller than wide, landscape otherwise, so a square
			// image gets a landscape page.
			Rectangle ps = img.getWidth() < img.getHeight() ? new Rectangle(
					PageSize.A4.getWidth(), PageSize.A4.getHeight())
					: new Rectangle(PageSize.A4.getHeight(),
							PageSize.A4.getWidth());
			stamper.insertPage(numberOfPages, ps);
			PdfContentByte content = stamper.getOverContent(numberOfPages);

			// The image is scaled to fit 97% of the page and then centred. Example: a
			// width-limited landscape page 842 wide allows 816.74, leaving a margin of about 12.6
			// on each side.
			img.scaleToFit(0.97F * ps.getWidth(), 0.97F * ps.getHeight());
			img.setAbsolutePosition((ps.getWidth() - img.getScaledWidth()) / 2,
					(ps.getHeight() - img.getScaledHeight()) / 2);
			content.addImage(img);
			stamper.close();
			returnstream.close();
			
			// The ratio list, file bytes, sizes, page count, checksum and added-page count are
			// written back together while holding the same lock as deleteImage.
			synchronized (doc) {
				float[] pageRatioList = StringUtils.isNotBlank(doc.getRatios()) ? new ObjectMapper().readValue(doc.getRatios(), float[].class) : new float[0];
				// Adds the new page's width/height ratio, for example 842/595 ≈ 1.415 for
				// landscape.
				pageRatioList= ArrayUtils.add(pageRatioList, ps.getWidth() / ps.getHeight());
				doc.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
				doc.getDocumentStorage().setFileImage(returnstream.toByteArray());
				doc.getDocumentStorage().setFileSize(
						new Long(returnstream.size()));
				doc.getDocumentStorage().setUploadedSize(
						new Long(returnstream.size()));
				doc.setNumberOfPages(numberOfPages);
				doc.getDocumentStorage().resetCheckSum();
				// A null addedPages counts as 0, so the first added image sets it to 1.
				doc.setAddedPages(doc.getAddedPages() != null ? doc.getAddedPages().intValue()+1:1);
			}
		} else {
			doc = fillImagePdfInfos(session, doc, attachThis, filename, request);
		}
		return doc;
	}

	/**
	 * This method will fill the contents of the Image Document. 
	 */
	public Document fillImagePdfInfos(Session session, Document doc,
			byte[] attachThis, String oriFilename, HttpServletRequest request) throws DocumentStoreException, IOException, DocumentException {
		// The timestamp uses the advisor time zone, so the file name reflects that zone's local
		// time rather than the server's.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
		String timestamp = dateFormat.format(new Date());
		// Splits at the last dot. Example: "scan.photo.jpg" keeps "scan.photo" as the base and
		// ".jpg" as the extension, and a name without a dot gets an empty extension.
		int lastDot = oriFilename.lastIndexOf(".");
		String oriFilenameWithoutDatatype = lastDot >= 0 ? oriFilename.substring(0, lastDot) : oriFilename;
		String datatype = lastDot >= 0 ? oriFilename.substring(lastDot) : "";
		// The result is "<localized prefix>-<base>-<yyyyMMddHHmmss><extension>", so it keeps the
		// image's extension although the stored type is PDF.
		String filename = baseService.getIs2MessageSource().getMessage(
																"photopdf.filename", request) + "-"
																	+ oriFilenameWithoutDatatype + "-"
																	+ timestamp + datatype;
		// Because of PDF A this has to be a PDF
		ImagePdf imagepdf = createImagePDF(attachThis,filename);
		doc = createNewUploadDocument(session, filename, DocumentType.PDF);
		doc.getDocumentStorage().setFileImage(imagepdf.getData());
		doc.getDocumentStorage().setFileSize((long) (imagepdf.getData().length));
		doc.getDocumentStorage().setUploadedSize((long) (imagepdf.getData().length));
		// Stores one ratio for the single page, taken from the page size that createImagePDF
		// chose.
		doc.setRatios(new ObjectMapper().writeValueAsString(new float[]{imagepdf.getPageSize().getWidth() / imagepdf.getPageSize().getHeight()}));
		doc.setAddedPages(1);
		
		return doc;
	}
	
	/**
	 * Creates the document through the session accessor and marks it as uploaded by the user and
	 * deletable by the user, with one page.
	 */
	public Document createNewUploadDocument(Session session, String filename, DocumentType docType) throws DocumentStoreException {
		Document doc = baseService.getSessionAccessor().createDocument(session);
		doc.setMaybedeletedbyuser(true);
		doc.setUploadedByUser(true);
		doc.setNumberOfPages(1);
		int lastdot = filename.lastIndexOf(".");
		// An existing non-blank display name is kept; otherwise the file name without its last
		// extension is used.
		if (doc.getDisplayname() == null || doc.getDisplayname().trim().length() == 0) {
			doc.setDisplayname(lastdot >= 0 ? filename.substring(0, lastdot) : filename);
		}
		// The new document gets the first product in the session's product list, if the list has
		// any.
		if (!session.getProductList().isEmpty()) {
			doc.setProduct(session.getProductList().iterator().next());
		}

		Log.jlog.info("Dokument '" + filename + "' wurde empfangen.");

		doc.getDocumentStorage().setUploadedFileName(filename);
		doc.getDocumentStorage().setDocumentType(docType);
		doc.setReadonly(!docType.isCanbesigned());
		// Records whether a value was set before it is overwritten, because the session rule below
		// only overrides values that did not exist yet.
		boolean valueExists = doc.getAllowFormEditing() != null;
		// Form editing is allowed only for types that can be signed, and only when the previous
		// value was null or true.
		doc.setAllowFormEditing(docType.isCanbesigned() 
				&& (doc.getAllowFormEditing() == null || doc.getAllowFormEditing()));
		if (!session.getSessionConfigImmutable().isAllowFormEditingForManualUpload()) {
			if (!valueExists) {
				doc.setAllowFormEditing(false);
			}
		}
		return doc;
	}
	
	/**
	 * 
	 * @param attachThis a picture<br>
	 * @return the picture as PDF file together with its page size
	 * @throws DocumentException if the PDF could not be created
	 * @throws IOException if the PDF could not be read
	 */
	public ImagePdf createImagePDF(byte[] attachThis, String imageFilename) 
			throws DocumentException, IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Image img = Image.getInstance(attachThis);
		img.setAlt(imageFilename);
		// The page orientation rule is the same as in attachImage, so the ratio stored by
		// fillImagePdfInfos matches this page.
		Rectangle ps = img.getWidth() < img.getHeight() ? new Rectangle(
				PageSize.A4.getWidth(), PageSize.A4.getHeight())
				: new Rectangle(PageSize.A4.getHeight(),
						PageSize.A4.getWidth());
		com.lowagie.text.Document document = new com.lowagie.text.Document(ps);
		PdfWriter writer = PdfWriter.getInstance(document, bos);
		document.addAuthor("Images");
		document.addSubject("Fotos");
		writer.setPDFXConformance(3);
		document.addCreationDate();
		document.addCreator("iS2 inSign");
		document.addTitle("Foto");	
		writer.setPdfVersion(PdfName.VERSION);
		writer.setTagged();
		writer.createXmpMetadata();
		// The XMP packet is built from the writer's info dictionary by createXmpMetadataBytes and
		// set before document.open().
		writer.setXmpMetadata(createXmpMetadataBytes(writer.getInfo()));
		document.open();

		// The sRGB ICC profile is loaded from the classpath and registered as the document's
		// output intent after the document is opened.
		ClassPathResource ressource = new ClassPathResource("sRGB2014.icc");
		
		ICC_Profile icc = ICC_Profile.getInstance(ressource.getInputStream());
		writer.setOutputIntents("Custom", "PDFA/A",
			      "http://www.color.org", "sRGB2014", icc);
		img.scaleToFit(0.97F * ps.getWidth(), 0.97F * ps.getHeight());
		img.setAbsolutePosition((ps.getWidth() - img.getScaledWidth()) / 2,
				(ps.getHeight() - img.getScaledHeight()) / 2);
		try {
			// Clears Image's private imageMask field by reflection. If the field is missing or not
			// accessible, the stack trace is printed and the image is added with its mask
			// unchanged.
			Field field = Image.class.getDeclaredField("imageMask");
			field.setAccessible(true);
			field.set(img, null);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException exc1) {
			exc1.printStackTrace();
		}
		img.setSmask(false);
		document.add(img);
		// The document and writer are closed before the buffer is read, so the returned bytes form
		// the complete PDF.
		document.close();
		writer.close();
		bos.close();
		return new ImagePdf(bos.toByteArray(),ps);
	}
	
	/**
	 * Writes an XMP packet for the info dictionary and then adds xml:lang="x-default" to every
	 * plain rdf:li element. Both the String and byte conversions use the platform default charset.
	 * After an IOException, whatever was already written is returned.
	 */
	private byte[] createXmpMetadataBytes(PdfDictionary infodict) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PdfXConformanceImp pdfxConformance = new PdfXConformanceImp();
			pdfxConformance.setPDFXConformance(3);
			XmpWriter xmp = new XmpWriter(baos, infodict, pdfxConformance.getPDFXConformance());
			xmp.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		String str = new String(baos.toByteArray());
		str = str.replaceAll("<rdf:li>", "<rdf:li xml:lang=\"x-default\">");
		return str.getBytes();
	}
	
	
	/**
	 * A non-static inner class, so instances need an enclosing service. Lombok generates its
	 * accessors, equals and hashCode, and the all-arguments constructor used by createImagePDF.
	 */
	@Data
	@AllArgsConstructor
	public class ImagePdf{
		/**
		 * The finished single-page PDF bytes.
		 */
		private byte[] data;
		
		/**
		 * The A4 page chosen for the image, from which callers take the page ratio.
		 */
		private Rectangle pageSize;
	}
	
	public void setSignEngine(ISignEngine signEngine) {
		this.signEngine = signEngine;
	}

	public ISignEngine getSignEngine() {
		return signEngine;
	}

	public void setAttachmentEngine(PDFAttachmentEngine attachmentEngine) {
		this.attachmentEngine = attachmentEngine;
	}

	public PDFAttachmentEngine getAttachmentEngine() {
		return attachmentEngine;
	}

	

	/**
	 * documentParser is reached in this class only through this setter and the getter below.
	 */
	public void setDocumentParser(DocumentParser documentParser) {
		this.documentParser = documentParser;
	}

	public DocumentParser getDocumentParser() {
		return documentParser;
	}


}
