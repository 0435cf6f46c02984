/*
 * Builds a certified PDF report that carries one filled Excel workbook per mandant as a file
 * attachment. doAuswertung stamps an intro line onto page 1 of a PDF template. For each summary it
 * fills a copy of an XLS template through writeToWorkbook and attaches the result as a paperclip
 * annotation, listed down the page. It then certifies the stamped PDF with signPdf and copies the
 * result to the caller's stream. signPdf relies on keyData, which loadKeyChain sets after
 * construction and again on every property reload.
 */
package de.is2.sign.auswertung;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.accounting.AccountingDetails;
import de.is2.sign.accounting.AccountingSummary;
import de.is2.sign.accounting.AuswertungUtils;
import de.is2.sign.engine.KeyData;
import de.is2.sign.engine.bipro.PDFAttachmentEngine;
import de.is2.sign.service.Log;
import de.is2.sign.util.WorkbookUtils;
import de.is2.sign.utils.KeystoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
@Scope ( "singleton")
public class AccountingAuswertungWriter implements PropertyReloadingWatcher {
	
	// Sheet names of the XLS template; only the summary sheet is write-protected in
	// writeToWorkbook.
	protected final static String ID_SHEET_ZUSAMMENFASSUNG = "Zusammenfassung";
	protected final static String ID_SHEET_DETAIL_INCOMPLETE = "Nicht abgeschlossene Vorgänge";
	protected final static String ID_SHEET_DETAIL_COMPLETE = "Abgeschlossene Vorgänge";
	// Names of custom document properties set through WorkbookUtils.setCustomProperties in
	// addAggregateInfo.
	protected final static String ID_PROP_DOCNUM = "Dokumentnummer";
	protected final static String ID_PROP_STATUS = "Status";
	// Names of named cells in the XLS template; each receives one numeric count in
	// addAggregateInfo.
	protected final static String ID_NUM_VORGAENGE = "anzahl_summe";
	protected final static String ID_NUM_COMPLETE = "anzahl_abgeschlossen";
	protected final static String ID_NUM_INCOMPLETE = "anzahl_nichtabgeschlossen";
	protected final static String ID_NUM_DOCS = "anzahl_dokumente";
	protected final static String ID_NUM_DOCS_COMPLETE = "anzahl_dokumente_abgeschlossen";
	protected final static String ID_NUM_DOCS_INCOMPLETE = "anzahl_dokumente_nichtabgeschlossen";
	protected final static String ID_NUM_SIGS = "anzahl_signaturen";
	protected final static String ID_NUM_SIGS_COMPLETE = "anzahl_signaturen_abgeschlossen";
	protected final static String ID_NUM_SIGS_INCOMPLETE = "anzahl_signaturen_nichtabgeschlossen";
	protected final static String ID_NUM_USERS = "anzahl_benutzer";
	protected final static String ID_NUM_USERS_COMPLETE = "anzahl_benutzer_abgeschlossen";
	protected final static String ID_NUM_USERS_INCOMPLETE = "anzahl_benutzer_nichtabgeschlossen";
	// Named cells for the reporting period and the mandant ID, filled by addBasicInfo.
	protected final static String ID_ZEITRAUM_END = "zeitraum_bis";
	protected final static String ID_ZEITRAUM_START = "zeitraum_von";
	protected final static String ID_INSTALLATION_NAME = "insign_installation";

	@Autowired
	@Qualifier ( "workbookUtils")
	protected WorkbookUtils workbookUtils;
	
	@Autowired
	@Qualifier ( "auswertungUtils")
	protected AuswertungUtils auswertungUtils;
	
	@Autowired
	@Qualifier ( "keystoreUtils")
	protected KeystoreUtils keyUtils;
	
	@Autowired
	@Qualifier ( "PDFAttachmentEngine")
	protected PDFAttachmentEngine attachmentEngine;
	
	@Value ( "${accounting.installationid}")
	protected String installationID;
	
	@Value ( "classpath:accounting_auswertung_template.pdf")
	protected Resource envelopeTemplate;
	
	@Value ( "classpath:accounting_auswertung_template.xls")
	protected Resource xlsTemplate;
	
	@Value ( "${certification.keystore.password}")
	protected String certificationKeystorePassword;
	
	@Value ( "${certification.privatekey.password}")
	protected String certificationPrivateKeyPassword;
	
	@Value ( "${certification.keystore.path}")
	protected String certificationKeystorePath;
	
	// Signing key and certificate chain used by signPdf; replaced whenever loadKeyChain runs.
	protected KeyData keyData;
	
	
	// Runs once after injection and again from propertiesRealoded; an IOException here fails bean
	// creation, while on reload it is only logged and the previous keyData stays in place.
	@PostConstruct
	public void loadKeyChain() throws IOException {
		this.keyData = keyUtils.loadKeystore( "classpath:auswertung.jks", "store", "pk");
	}
	
	
	// The signed PDF is first built in memory and copied to targetOutput only after signing
	// succeeds, so an exception during signing leaves targetOutput untouched.
	public void doAuswertung ( Map < String, AccountingSummary > summaries, OutputStream targetOutput, Date start, Date end) throws Exception {
		
		ByteArrayOutputStream signedOutput = new ByteArrayOutputStream();
		
		// Start creating output envelope and items
		
		InputStream envelope = envelopeTemplate.getInputStream();
		PdfReader templateReader = new PdfReader( envelope);
		// The stamped envelope goes to a temp file because signPdf needs a complete PDF to re-read
		// before it can certify it.
		File envelopeTempFile = File.createTempFile( "auswertung-envelope", null);
		envelopeTempFile.deleteOnExit();
		OutputStream envelopeTarget = new FileOutputStream( envelopeTempFile);
		
		PdfStamper stamper = new PdfStamper( templateReader, envelopeTarget);
		// All text and attachment icons are drawn over the content of page 1 of the template.
		PdfContentByte canvas = stamper.getOverContent( 1);
		
		Phrase text = new Phrase( "Als Anhang in diesem PDF finden Sie die Nutzungs-Daten Ihrer inSign-Installation.");
		addText( canvas, text, 660f);

		// Baseline of the first attachment line, placed below the intro text at 660.
		float y = 635f;
		for ( Map.Entry < String, AccountingSummary > entry : summaries.entrySet()) {
			
			AccountingSummary summary = entry.getValue();
			// start and end are written into each summary so that addBasicInfo can fill the period
			// cells from it.
			summary.setStart( start);
			summary.setEnd( end);
			
			// Start creating the workbook
			
			File workbookTempFile = File.createTempFile( "insign-auswertung-" + entry.getKey(), null);
			workbookTempFile.deleteOnExit();
			OutputStream workbookOutput = new FileOutputStream( workbookTempFile);
			
			writeToWorkbook( summary, workbookOutput, entry.getKey());
			
			String workbookName = "inSign-Auswertung-" + entry.getKey() + ".xls";
			Phrase anhang = new Phrase( workbookName + " ");
			// Two non-breaking spaces give the annotation a visible area right after the file
			// name, where the paperclip icon appears.
			Chunk chunk = new Chunk( "\u00a0\u00a0");
			// The workbook is attached by its absolute path and shown to readers under
			// workbookName; the attachment is set up here, before the temp file is deleted a few
			// lines below.
			PdfAnnotation annotation = PdfAnnotation.createFileAttachment( stamper.getWriter(), null, "", null, workbookTempFile.getAbsolutePath(), workbookName);
			annotation.put( PdfName.NAME, new PdfString( "Paperclip"));
			chunk.setAnnotation( annotation);
			anhang.add( chunk);
			
			addText( canvas, anhang, y);
			
			// Finish with the workbook
			IOUtils.closeQuietly( workbookOutput);
			workbookTempFile.delete();
			
			// Check boundaries
			y = y - 25f;
			if ( ( y < 0)) {
				Log.jlog.warn( "Accounting: Auswertung");
				break;
			}
		}
		
		// Closing the stamper writes the finished envelope PDF to the temp file; it has to happen
		// before the file is reopened for signing.
		stamper.close();
		
		InputStream envelopeInput = new FileInputStream( envelopeTempFile);
		
		try {
			signPdf( envelopeInput, signedOutput);
		}
		finally {
			IOUtils.closeQuietly( signedOutput);
			IOUtils.closeQuietly( envelopeInput);
			envelopeTempFile.delete();
			IOUtils.closeQuietly( envelopeTarget);
			IOUtils.closeQuietly( envelope);	
		}
		
		// Runs only if signing did not throw; the earlier closeQuietly on the byte stream does not
		// discard its contents.
		signedOutput.writeTo( targetOutput);
	}
	// Certifies the PDF with CERTIFIED_NO_CHANGES_ALLOWED, so any later change invalidates the
	// certification. The '\0' argument keeps the reader's PDF version. SELF_SIGNED selects the
	// self-signed handler with keyData's key and chain. The signature is written to target when
	// the stamper is closed.
	protected void signPdf ( InputStream pdfToSign, OutputStream target) throws IOException, DocumentException {
		
		PdfReader reader = new PdfReader( pdfToSign);
		PdfStamper stamper = PdfStamper.createSignature( reader, target, '\0');

		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		appearance.setCertificationLevel( PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		appearance.setCrypto( keyData.getKey(), keyData.getChain(), null, PdfSignatureAppearance.SELF_SIGNED);

		stamper.close();
	}
	// Draws the phrase right-aligned so that it ends at x = 515, with its baseline at the given
	// height and no rotation.
	protected void addText ( PdfContentByte canvas, Phrase phrase, float height) {
		ColumnText.showTextAligned( canvas, Element.ALIGN_RIGHT, phrase, 515f, height, 0f);
	}
	// Loads a fresh workbook from the template on every call, so no filled values carry over
	// between mandants. The workbook is written to target, but target is not closed here; the
	// caller closes it.
	protected void writeToWorkbook ( AccountingSummary summary, OutputStream target, String mandantenId) throws Exception {
		InputStream in = null;
		try {
			in = getXlsTemplate().getInputStream();
			HSSFWorkbook wb = new HSSFWorkbook( in);
			
			CreationHelper creationHelper = wb.getCreationHelper();
		    // Shared date style for the period cells, built once per workbook because POI cell
		    // styles belong to one workbook.
		    short dateFormat = creationHelper.createDataFormat().getFormat("m/d/yy h:mm");
		    CellStyle cellStyleDate = wb.createCellStyle();
		    cellStyleDate.setDataFormat( dateFormat);
		    
			addBasicInfo( summary, wb, cellStyleDate, mandantenId);
			addAggregateInfo( summary, wb);
			// Only the summary sheet is protected; the detail sheets named by the other constants
			// stay editable.
			HSSFSheet sheetZusammenfassung = wb.getSheet( ID_SHEET_ZUSAMMENFASSUNG);
			int pwSize = 50;
			protectSheet( sheetZusammenfassung, pwSize);
			wb.write( target);
		} finally {
			if ( in != null) {
			    in.close();
			}
		}
	}
	// Maps the three detail sets onto the template cells. detailsErstellt fills the totals,
	// detailsFertig the completed counts and detailsDownload the not-completed counts, for cases,
	// documents, signatures and users alike. Any null detail set or a missing Zusammenfassung
	// sheet makes this method or writeToWorkbook throw.
	protected void addAggregateInfo ( AccountingSummary summary, HSSFWorkbook wb) {
		
		AccountingDetails detailsFertig = summary.getDetailsFertig();
		AccountingDetails detailsErstellt = summary.getDetailsErstellt();
		AccountingDetails detailsDownload = summary.getDetailsDownload();
		
		Map < String, Long > cellNameToLong = new HashMap < String, Long > ();	
		
		long numFertig = detailsFertig.getNumVorgaenge();
		long numErstellt = detailsErstellt.getNumVorgaenge();
		long numDownload = detailsDownload.getNumVorgaenge();
		
		Map < String, String > propIdToValue = new HashMap < String, String > ();
		// Status is derived from the completed count and Dokumentnummer from the created count,
		// each encoded by getValue rather than stored as plain numbers.
		propIdToValue.put( ID_PROP_STATUS, getValue( ID_PROP_STATUS, numFertig));
		propIdToValue.put( ID_PROP_DOCNUM, getValue( ID_PROP_DOCNUM, numErstellt));
		getWorkbookUtils().setCustomProperties( wb, propIdToValue);
		
		cellNameToLong.put( ID_NUM_COMPLETE, numFertig);
		cellNameToLong.put( ID_NUM_INCOMPLETE, numDownload);
		cellNameToLong.put( ID_NUM_VORGAENGE, numErstellt);
		
		long numDocsFertig = detailsFertig.getNumDocuments();
		long numDocsErstellt = detailsErstellt.getNumDocuments();
		long numDocsDownload = detailsDownload.getNumDocuments();
		
		cellNameToLong.put( ID_NUM_DOCS_COMPLETE, numDocsFertig);
		cellNameToLong.put( ID_NUM_DOCS_INCOMPLETE, numDocsDownload);
		cellNameToLong.put( ID_NUM_DOCS, numDocsErstellt);
		
		long numSigsFertig = detailsFertig.getNumSignatures();
		long numSigsErstellt = detailsErstellt.getNumSignatures();
		long numSigsDownload = detailsDownload.getNumSignatures();
		
		cellNameToLong.put( ID_NUM_SIGS_COMPLETE, numSigsFertig);
		cellNameToLong.put( ID_NUM_SIGS_INCOMPLETE, numSigsDownload);
		cellNameToLong.put( ID_NUM_SIGS, numSigsErstellt);
		
		long numUsersFertig = detailsFertig.getNumUsers();
		long numUsersErstellt = detailsErstellt.getNumUsers();
		long numUsersDownload = detailsDownload.getNumUsers();
		
		cellNameToLong.put( ID_NUM_USERS_COMPLETE, numUsersFertig);
		cellNameToLong.put( ID_NUM_USERS_INCOMPLETE, numUsersDownload);
		cellNameToLong.put( ID_NUM_USERS, numUsersErstellt);
		
		getWorkbookUtils().setNamedCellNumericValues( wb, cellNameToLong);
	}
	// Fills the mandant ID and the start and end dates of the period, using cellStyleDate so the
	// dates display as m/d/yy h:mm.
	protected void addBasicInfo ( AccountingSummary summary, HSSFWorkbook wb, CellStyle cellStyleDate, String mandantenId) {
		
		Map < String, String > cellNameToString = new HashMap < String, String > ();		
		cellNameToString.put( ID_INSTALLATION_NAME, mandantenId);
		getWorkbookUtils().setNamedCellStringValues( wb, cellNameToString);
		
		Map < String, Date > cellNameToDate = new HashMap < String, Date > ();		
		cellNameToDate.put( ID_ZEITRAUM_START, summary.getStart());
		cellNameToDate.put( ID_ZEITRAUM_END, summary.getEnd());
		getWorkbookUtils().setNamedCellDateValues( wb, cellNameToDate, cellStyleDate);
	}
	// The password is built from pwSize random bytes decoded as UTF-8 and is neither returned nor
	// stored. Invalid byte sequences turn into replacement characters, so the resulting string can
	// be shorter or longer than pwSize.
	protected void protectSheet ( HSSFSheet sheet, int pwSize) throws UnsupportedEncodingException {

		SecureRandom rand = new SecureRandom();
		byte[] pwBytes = new byte[pwSize];
		rand.nextBytes( pwBytes);
		sheet.protectSheet( new String( pwBytes, "UTF-8"));
	}
	// XORs the length of the id with the count and returns the decimal string. For example,
	// ID_PROP_STATUS has 6 characters, so a count of 10 gives 6 ^ 10 = 12 and returns "12".
	protected String getValue ( String id, long num) {
		return String.valueOf( id.length() ^ num);
	}

	// Reloads the signing key after property changes; a failure is logged and the old key is kept.
	@Override
	public void propertiesRealoded() {
		try {
			this.loadKeyChain();
		} catch ( IOException e) {
			Log.jlog.error( "Error initializing AccountingAuswertungWriter keystore", e);
		}
	}
	
	public Resource getXlsTemplate() {
		return xlsTemplate;
	}
	public void setWorkbookUtils( WorkbookUtils workbookUtils) {
		this.workbookUtils = workbookUtils;
	}
	public WorkbookUtils getWorkbookUtils() {
		return workbookUtils;
	}
	public void setAuswertungUtils( AuswertungUtils auswertungUtils) {
		this.auswertungUtils = auswertungUtils;
	}
	public AuswertungUtils getAuswertungUtils() {
		return auswertungUtils;
	}
	
	public void setKeyUtils( KeystoreUtils keyUtils) {
		this.keyUtils = keyUtils;
	}
	public KeystoreUtils getKeyUtils() {
		return keyUtils;
	}
	public void setAttachmentEngine( PDFAttachmentEngine attachmentEngine) {
		this.attachmentEngine = attachmentEngine;
	}
	public PDFAttachmentEngine getAttachmentEngine() {
		return attachmentEngine;
	}
	public String getInstallationID() {
		return installationID;
	}
}
