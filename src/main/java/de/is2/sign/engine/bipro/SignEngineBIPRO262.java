/*
 * Produces signed PDF documents in stages, where each stage reads the previous result from a byte
 * buffer and writes a new buffer that becomes the next stage's input. First,
 * stampTANAndAnnotations fills form values, adds empty signature fields, stamps watermarks,
 * removes scripts and optionally flattens or locks fields. Then stampCertificate may apply a
 * certification signature, and stampSignature signs each captured signature, optionally embedding
 * biometric data chunked into the signature dictionary. The key and certificate chain in
 * certkeydata are loaded by init, reloaded by propertiesRealoded, and used by every digital
 * signing pass. addSignature keeps two parallel copies of the document, one with biometric data
 * and one without.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfSignatureAppearance;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.InsignPdfTemplate;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;

import de.is2.Version;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.ColorConverter;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.JavaScriptRemover;
import de.is2.sign.engine.KeyData;
import de.is2.sign.engine.PagePositionConverter;
import de.is2.sign.engine.SignEngineConfigException;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.SignMetaDataEncoder;
import de.is2.sign.engine.parser.MetadataParser;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.engine.watermark.WatermarkStamper;
import de.is2.sign.model.signature.GPSData;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.helper.SignatureMetaData;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.FormFlatteningMode;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.util.TimeUtil;
import de.is2.sign.utils.KeystoreUtils;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Singleton Spring bean whose configuration comes from injected properties and collaborators. init
 * must have loaded certkeydata before any digital signing pass runs, because
 * stampSignatureInternal and stampCertificate read the key and chain from it without a null check.
 */
@Component
@Scope("singleton")
public class SignEngineBIPRO262 implements ISignEngine, PropertyReloadingWatcher {

	/**
	 * Maximum number of bytes written into one bPRO_sigBioData entry. For example, 40000 bytes of
	 * biometric data become three entries: 16000, 16000 and 8000 bytes.
	 */
	private static final int recipeMaxBlockLength = 16000;
	
	/**
	 * When true, the encoded metadata is encrypted by encryptor and the chunks are written as hex
	 * strings. When false, the raw encoded bytes are written as literal strings.
	 */
	@Value("${encrypt.metadata}")
	private boolean encryptMetaData;
	
	@Value("${pdf.password.user}")
	private String userPasswordForEncryption;

	@Value("${pdf.password.owner}")
	private String ownerPasswordForEncryption;

	/**
	 * Forces Acro6 layer mode for signature appearances even when the document is not PDF/A.
	 */
	@Value("${pdf.allwaysUseAcro6Layers}")
	private boolean allwaysUseAcro6Layers;
	
	/**
	 * Both keystore passwords are passed through SimpleCrypt.decrypt before loadSignCert uses
	 * them.
	 */
	@Value("${certification.keystore.password}")
	private String certificationKeystorePassword;

	@Value("${certification.privatekey.password}")
	private String certificationPrivateKeyPassword;
	
	@Value("${certification.keystore.path}")
	private String certificationKeystorePath;
	
	/**
	 * When non-blank, this overrides the signer's own contact data in every signature.
	 */
	@Value("${pdf.signature.contact}")
	private String signatureContact;
	
	/**
	 * Used as the signature reason only when no privacy statement is passed to
	 * addSignatureMetaInfos.
	 */
	@Value("${pdf.signature.reason}")
	private String signatureReason;
	
	/**
	 * The value "flat" (case-insensitive) selects image-only signatures and full flattening for
	 * any output that does not embed biometric data.
	 */
	@Value("${pdf.embedBiometricData.type}")
	private String noBioDataType;
	
	/**
	 * Signing key and certificate chain shared by all signing passes. It stays null if loading
	 * fails before the assignment.
	 */
	protected KeyData certkeydata;
	
	@Autowired
	@Qualifier("signature2Image")
	private Signature2Image signature2Image;
	
	@Autowired
	@Qualifier("PDFProblemReporter")
	private PDFProblemReporter pDFProblemReporter;
	
	@Autowired
	@Qualifier("signMetaDataEncoder")
	private SignMetaDataEncoder encoder;
	
	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;
	
	@Autowired
	@Qualifier("watermarkStamper")
	private WatermarkStamper watermarkStamper;
	
	@Autowired
	@Qualifier("javaScriptRemover")
	private JavaScriptRemover javaScriptRemover;
	
	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;
	
	@Autowired
	@Qualifier("pagePositionConverter")
	private PagePositionConverter pagePositionConverter;
	
	@Autowired
	@Qualifier("pdfUtils")
	private PdfUtils pdfUtils;
	
	@Autowired
	private DocumentReaderBIPRO262 docReader;
	
	@Autowired
	@Qualifier("TSATimeStamper")
	protected TSATimeStamper tsaTimeStamper;
	
	@Autowired
	@Qualifier("colorConverter")
	private ColorConverter colorConverter;
	
	@Autowired
	@Qualifier("metadataParser")
	MetadataParser metadataParser;
	
	/**
	 * Creates the plain stampers used by the annotation, flattening, watermark and image-only
	 * passes.
	 */
	@Autowired
	private ITextFactory iTextFactory;
	    
    /**
     * Loads the signing keystore, then checks and logs the first certificate's public key and the
     * private key. Every exception, including the IllegalArgumentExceptions thrown here, is caught
     * and logged, so bean startup does not fail on a bad keystore. certkeydata is assigned before
     * the checks, so it still holds the loaded value when a check fails.
     */
    @PostConstruct
    public void init(){
        try{
                certkeydata = loadSignCert();
                if(certkeydata!=null){
                        // Only the first certificate of the chain is inspected. An empty chain
                        // throws inside the try and is logged like any other loading error.
                        PublicKey publicKey = certkeydata.getChain()[0].getPublicKey();
                        PrivateKey privateKey = certkeydata.getKey();
                        if(publicKey==null){
                                throw new IllegalArgumentException("Das für certification.keystore.path angebene Zertifikat enthält keinen Public-Key!");
                        }
                        if(privateKey==null){
                                throw new IllegalArgumentException("Das für certification.keystore.path angebene Zertifikat enthält keinen Private-Key!");
                        }

                        Log.jlog.info("public key used for pdf signing: "+publicKey.getFormat()+" "+publicKey.getAlgorithm());
                        Log.jlog.info("private key used for pdf signing: "+privateKey.getFormat()+" "+privateKey.getAlgorithm());
                }
        }catch(Exception thrown){
                Log.jlog.error("Error loading Keystore from '"+certificationKeystorePath+"': "+thrown.getLocalizedMessage(), thrown);
        }
    }
        
	/**
	 * Decrypts both stored passwords and lets keyutils open the keystore at the configured path.
	 */
	public KeyData loadSignCert() throws IOException {
		return keyutils.loadKeystore(certificationKeystorePath, SimpleCrypt.decrypt(certificationKeystorePassword), SimpleCrypt.decrypt(certificationPrivateKeyPassword));
	}

	/**
	 * Runs the full pipeline for a document that has no stored signed version, and writes the
	 * final PDF to outstream. source and dest are swapped after every stage, so each stage works
	 * on the output of the one before. count is passed to each stamper as its step number.
	 */
	public void signPdf(WaterMarkConfig watermarkConfig, ISignEngineConfig engineCfg, OutputStream outstream,String transaktionsnummer, boolean embedBioData, Document doc, boolean formonly, boolean showHiddenSignatures, boolean putFieldRefsIntoModel, boolean isForSignature, String dateFormat) throws DocumentStoreException, IOException, DocumentException, SignEngineConfigException, SignEngineException{

		InputStream source = doc.createInputStream();
		int count=0;
		int version = 0;
		boolean noSignedField=true;
		ByteArrayOutputStream dest;
		dest = new ByteArrayOutputStream();

		// Anhaengen einer zusaetzlichen Unterschrift nur moeglich, wenn keine Signatureinträge vorhanden sind
		if(false==doc.isHasSignedSignatureFields()){
			//Nur stempeln, wenn keine Signatureinträge vorhanden sind
			count=stampTANAndAnnotations(watermarkConfig, engineCfg, transaktionsnummer, source, dest, count, version, doc, formonly, putFieldRefsIntoModel, embedBioData, isForSignature);
			// The stamped bytes become the input of the next stage, and a fresh buffer receives
			// that stage's output.
			source = new ByteArrayInputStream(dest.toByteArray());
			dest = new ByteArrayOutputStream();
		}
		
		// A certification signature is only added for full, non-form-only output that embeds
		// biometric data.
		if(!formonly && embedBioData){
			//stamp certificate signature with bio data
			InputStream stream = doc.getSignedDocument()!=null?new ByteArrayInputStream(doc.getSignedDocument()):doc.createInputStream();
			if(!docReader.hasSignedSignatureFields(doc,stream)){
			//only perform certificate signature if there are no previous signatures and no previous cert signature
				stampCertificate(engineCfg, doc.getDisplaynameNullAsEmpty(), transaktionsnummer, doc.getOwnerPasswordForReading(), source, count, version, dest);		
				source = new ByteArrayInputStream(dest.toByteArray());
				dest = new ByteArrayOutputStream();
			}
		}

		// Each non-empty signature gets its own signing pass, so a document with three captured
		// signatures passes through three stampers. count rises only for non-empty entries.
		if (doc.getSignatureMap().size() > 0) {
        	for (SignatureData entry :doc.getSignatureMap()) {
        		if (!entry.isEmpty()) {
        			SignatureConfig cfg = findConfigForSignature(doc.getSignatureConfigMap(), entry);
        			count++;
        			stampSignature(engineCfg, doc.getDisplaynameNullAsEmpty(), cfg, doc.getOwnerPasswordForReading(), transaktionsnummer, source, count, (count == doc.getSignatureMap().size()), version, dest, entry, embedBioData, showHiddenSignatures, dateFormat, null);
        			dest.close();
        			source = new ByteArrayInputStream(dest.toByteArray());
        			dest = new ByteArrayOutputStream();	
        			noSignedField=false;
        		}
        	}
    	}
		// The last stage's output is copied to the caller's stream, and that stream is closed
		// here.
		dest.close();
		IOUtils.copy(source, outstream);
		outstream.close();
	}

	/**
	 * Linear search that returns the first config whose id equals the signature's id, or null when
	 * none matches. Callers then fall back to the position stored on the signature itself.
	 */
	protected SignatureConfig findConfigForSignature(Collection<SignatureConfig> signatureConfigMap, SignatureData entry) {
		SignatureConfig cfg=null;
		for(SignatureConfig elem:signatureConfigMap){
			if(elem.getId().equals(entry.getId())){
				cfg=elem;
				break;
			}
		}
		return cfg;
	}

	/**
	 * Same id lookup as findConfigForSignature, but for annotation configs. It returns null when
	 * nothing matches.
	 */
	public AnnotationConfiguration findConfigForTextAnnotation(Collection<AnnotationConfiguration> textAnnotationConfigMap, AnnotationData entry) {
		AnnotationConfiguration cfg=null;
		for(AnnotationConfiguration elem:textAnnotationConfigMap){
			if(elem.getId().equals(entry.getId())){
				cfg=elem;
				break;
			}
		}
		return cfg;
	}

	/**
	 * Chooses between an image-only stamp and a digital signature. With noBioDataType "FLAT" and
	 * embedBioData false, only the image is drawn. With embedBioData true, a full signature is
	 * always produced, whatever noBioDataType is set to.
	 */
	protected void stampSignature(ISignEngineConfig engineCfg, String filename, SignatureConfig cfg, String ownerPasswordForReading,String transaktionsnummer, InputStream source, int count, boolean isLast, int version, OutputStream dest, SignatureData data, boolean embedBioData, boolean showHiddenSignatures, String dateFormat, String datenschutzErklaerung) throws DocumentException, IOException, SignEngineConfigException, SignEngineException {
		// configure signature
		if (noBioDataType.equalsIgnoreCase("flat") && !embedBioData) {
			stampImageOnlySignatureInternal(engineCfg, filename, cfg, ownerPasswordForReading, transaktionsnummer, source, count, isLast, version, dest, data, showHiddenSignatures);
		}
		else {
			stampSignatureInternal(engineCfg, filename, cfg, ownerPasswordForReading, transaktionsnummer, source, count, isLast, version, dest, data, embedBioData, showHiddenSignatures, dateFormat, datenschutzErklaerung);
		}
	}

	/**
	 * Draws the signature bitmap directly onto the page content after removing every signature
	 * field, so the output has a visible signature but no signature field.
	 */
	protected void stampImageOnlySignatureInternal(ISignEngineConfig engineCfg, String filename, SignatureConfig cfg, String ownerPasswordForReading, String transaktionsnummer, InputStream source, int count, boolean isLast, int version, OutputStream dest, SignatureData data, boolean showHiddenSignatures) throws DocumentException, IOException, SignEngineConfigException {
		// The last argument opens the stamper in non-append mode, so the removed fields are
		// actually dropped from the rewritten file.
		InsignPdfStamper stamper = iTextFactory.createStamper(count, version, dest, source,filename,  transaktionsnummer, ownerPasswordForReading, false);
		SignatureData sign=data;
		PagePosition position = null;
		if (cfg==null){
			position = data.getPosition();
			Log.jlog.debug("No config not found, using signature position (signid:"+sign.getId()+")");
		} else{
			position= cfg.getPosition();
		}

		AcroFields fields = stamper.getAcroFields();
		// Signed and blank signature fields are both removed, so no signature field of any kind
		// remains.
		for(Object name :fields.getSignatureNames()){
			fields.removeField(name.toString());
		}
		for(Object name :fields.getBlankSignatureNames()){
			fields.removeField(name.toString());
		}

		// Drops the objects that were only referenced by the removed fields.
		stamper.getReader().removeUnusedObjects();

		Rectangle pagerect=null;

		// Without a position, the document is written out with its fields stripped and nothing is
		// drawn.
		if(position == null)
		{
			Log.jlog.warn("Position invalid! singid:"+sign.getId());
			stamper.close();
			return;
		}

		// Positions store zero-based pages while iText counts from 1, so page 0 maps to 1, and a
		// missing page defaults to 1.
		int page = position.getPage()!=null?(position.getPage()+1):1;
		PdfContentByte content = stamper.getOverContent(page);

		Rectangle rect=null;
		// pagerect is where the image is placed. rect is only computed to reject an invalid
		// position before anything is drawn.
		pagerect = getPagePositionConverter().toiTextPageRectSig(position, stamper.getReader(), page);
		rect = getPagePositionConverter().getAdjustedRectangle(position);
		if (rect == null) {
			throw new SignEngineConfigException("Position Rect invalid! singid:"+sign.getId());
		}
		if (position.getPage()==null) {
			throw new SignEngineConfigException("Page invalid! singid:"+sign.getId());
		}
		
		// With a role, the image is placed via a template (XObject) instead of being drawn directly onto the page.
		if (cfg != null && StringUtils.isNotBlank(cfg.getRole())) {
			// Inside the template the image sits at the origin and fills the full box size. The
			// template is then placed on the page like an image.
			Image image=new Signature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), false);
			image.setAbsolutePosition(0, 0);
			image.scaleAbsolute(pagerect.getWidth(), pagerect.getHeight());
			
			// The role and display name are handed to the template. removenotinRoleSignatures
			// later reads roles from an INSI_Meta dictionary on page XObjects.
			PdfTemplate template = new InsignPdfTemplate(
					stamper.getWriter(), cfg.getRole(), cfg.getDisplayname(),
					image, pagerect);

			stamper.addDirectTemplateSimple(template, null);

			Image img = Image.getInstance(template);
			// Anchored at the box's top edge, a negative height makes the image extend downward.
			// For example, a box whose top is at 700 with height 50 covers 700 down to 650.
			img.setAbsolutePosition(pagerect.getLeft(), pagerect.getTop());

			img.scaleAbsolute(pagerect.getWidth(), -pagerect.getHeight());
			content.addImage(img);

		} else {
			Image image=getSignature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), pdfUtils.isPdfA1(stamper.getReader()));
			image.setAbsolutePosition(pagerect.getLeft(), pagerect.getTop());
			image.scaleAbsolute(pagerect.getWidth(), -pagerect.getHeight());
			content.addImage(image);
		}

		stamper.close();
	}

	/**
	 * Creates a digital signature for one captured signature. It sets the key and chain, chooses a
	 * visible appearance (an existing field or a new rectangle), attaches biometric and device
	 * entries to the signature dictionary through a signature event, then either hands off to the
	 * TSA timestamper or closes the stamper.
	 */
	protected void stampSignatureInternal(ISignEngineConfig engineCfg, String filename, SignatureConfig cfg, String ownerPasswordForReading, String transaktionsnummer, InputStream source, int count, boolean isLast, int version, OutputStream dest, SignatureData data, boolean embedBioData, boolean showHiddenSignatures, String dateFormat, String datenschutzErklaerung) throws IOException, DocumentException, SignEngineConfigException, SignEngineException {

		InsignPdfStamper stamper = createSignature(count, version, dest, source, filename, transaktionsnummer, ownerPasswordForReading);
		
		InsignPdfSignatureAppearance sap = (InsignPdfSignatureAppearance) stamper.getSignatureAppearance();

		AcroFields acros = stamper.getAcroFields();
		Map<String, AcroFields.Item> items = acros.getFields();

		// Looks up a field named after the signature id, to decide later whether to sign that
		// field or create a new one.
		AcroFields.Item item = items.get(data.getId());

		// Needs a loaded certkeydata. A null value fails here with a NullPointerException.
		sap.setCrypto(certkeydata.getKey(), certkeydata.getChain(), null, PdfSignatureAppearance.SELF_SIGNED);
		
		SignatureData sign=data;
		PagePosition position = null;
		if(cfg==null){
			position = data.getPosition();
			Log.jlog.debug("No config not found, using signature position (signid:"+sign.getId()+")");
		}else{
			position= cfg.getPosition();
		}

		// A missing position only logs a warning. The appearance and the biometric or device
		// entries are skipped, but the signature is still applied below.
		if(position == null)
		{
			Log.jlog.warn("Position invalid! singid:"+sign.getId());
		}else{
	
			// Setting the widget flags to 4 leaves only the PDF Print flag, which clears a Hidden
			// flag on the target field.
			if(showHiddenSignatures){
				AcroFields acro = stamper.getAcroFields();
				acro.setFieldProperty(position.getFieldref()!=null?position.getFieldref():sign.getId(),"flags",4,null);
			}
	
			sap.setRender(0);
			sap.setLayer2Font(pdfUtils.getFont(stamper.getReader(), Color.black));
			sap.setLayer2Text("");

			// Acro6 layers are used for any PDF/A document, and for every document when
			// allwaysUseAcro6Layers is set.
			if (pdfUtils.isPdfA(stamper.getReader()) || allwaysUseAcro6Layers) {
				sap.setAcro6Layers(true);
			}
	
			Rectangle pagerect=null;
			// A non-blank field reference means the signature goes into that existing field, and
			// its size comes from the field's widget box.
			if (position.getFieldref() != null && position.getFieldref().trim().length()>0){
				sap.setVisibleSignature(position.getFieldref());
				Image image;
				// Without a bitmap, an image is rendered from the signature data, sized from the
				// field box relative to the crop box.
				if(null==sign.getSignatureBitmap() || sign.getSignatureBitmap().length()==0){
					Log.jlog.warn("Signaturebitmap is empty!");
					// getFieldPositions returns page, llx, lly, urx and ury for each widget. Only
					// the first widget's values are used.
					float[] pos = stamper.getReader().getAcroFields().getFieldPositions(position.getFieldref());
					int page = (int)pos[0];
			
					// Falls back to A4 when reading the crop box throws a NullPointerException.
					Rectangle cropBox = PageSize.A4;
					try {
						cropBox = stamper.getReader().getCropBox(page);
					} catch (NullPointerException oexp) {
						Log.jlog.warn("NullPointerException occured in stampSignature, continuing",oexp);
					}
						
					// Multiplying the height fraction by the page ratio cancels the page height,
					// so both image dimensions are scaled relative to the page width. For example,
					// a 150x50 field on a 595x842 page with qualityscale 1 gives about 378 by 126
					// pixels.
					double pagesizeratio=(cropBox.getHeight()/cropBox.getWidth());
					final double scale=1500.0*engineCfg.getQualityscale();
					image = getSignature2Image().createSignatureImageLOWAGIE(sign, ((pos[3]-pos[1])/cropBox.getWidth())*scale, ((pos[4]-pos[2])/cropBox.getHeight())*scale*pagesizeratio, pdfUtils.isPdfA1(stamper.getReader()), dateFormat);
				} else {
					image=getSignature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), pdfUtils.isPdfA1(stamper.getReader()));
				}
				sap.setImage(image);
			} else {
				// Without a field reference, the signature is placed by page and rectangle.
				int page = position.getPage()!=null?(position.getPage()+1):1;
				
				pagerect = getPagePositionConverter().toiTextPageRectSig(position, stamper.getReader(), page);
				Rectangle rect = getPagePositionConverter().getAdjustedRectangle(position);
			
				if (rect == null) {
					throw new SignEngineConfigException("Position Rect invalid! singid:"+sign.getId());
				}
				if (position.getPage()==null) {
					throw new SignEngineConfigException("Page invalid! singid:"+sign.getId());
				}
		
				// If the document already has a field named after the signature id, that field is
				// signed. Otherwise a new visible signature is created at pagerect on the given
				// page.
				if (item != null) {
					sap.setVisibleSignature(sign.getId());
				}else{
					sap.setVisibleSignature(pagerect,page, sign.getId());
				}
		
				Image image;
				// Here the rendered image size comes straight from the adjusted rectangle times
				// the scale, without dividing by the page size as the field-reference branch does.
				if(null==sign.getSignatureBitmap() || sign.getSignatureBitmap().length()==0){
					Rectangle cropBox = PageSize.A4;

					try {
						cropBox = stamper.getReader().getCropBox(page);
					} catch (NullPointerException e) {
					}
			
					double pagesizeratio=(cropBox.getHeight()/cropBox.getWidth());
					final double scale=1500.0*engineCfg.getQualityscale();
					image = getSignature2Image().createSignatureImageLOWAGIE(sign, rect.getWidth()*scale, rect.getHeight()*scale*pagesizeratio, pdfUtils.isPdfA1(stamper.getReader()), dateFormat);
				} else {
					image=getSignature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), pdfUtils.isPdfA1(stamper.getReader()));
				}
				sap.setImage(image);
			}

			// This dictionary is filled for every positioned signature, with the biometric entries
			// only when embedBioData is set, and is merged into the signature dictionary when
			// iText builds it.
			PdfDictionary signdict = new PdfDictionary();
			if (embedBioData) {
				byte[] biodata=null;
				// Biometric data that arrived already encrypted as Base64 is used unchanged.
				// Otherwise the signature and its config are encoded, and encrypted only when
				// encryptMetaData is set.
				if (sign.getSignatureDataEncrypted() != null && sign.getSignatureDataEncrypted().length() > 0) {
					biodata = DatatypeConverter.parseBase64Binary(sign.getSignatureDataEncrypted());
				} else {
					byte[] metadataraw = createSignatureMetaData(sign, cfg);
					biodata = encryptMetaData ? encryptor.encrypt(metadataraw) : metadataraw;
				}
				
				int maxFieldLength = SignEngineBIPRO262.recipeMaxBlockLength;
				
				Log.jlog.debug("BioDataLength: "+biodata.length);
				ByteArrayInputStream bis = new ByteArrayInputStream(biodata);

				// split the bio data into numbered entries of at most recipeMaxBlockLength bytes
				byte[] buffer = new byte[recipeMaxBlockLength];
				int readbytes = 0;
				int index = 0;
				while((readbytes=bis.read(buffer))>0){
					PdfString bio = new PdfString(Arrays.copyOf(buffer, readbytes)); 
					// Hex writing is used only for encrypted data, matching encryptMetaData.
					bio.setHexWriting(encryptMetaData);
					signdict.put(new PdfName("bPRO_sigBioData"+(index++)), bio);
				}

				// Stores the encryptor's certificate metadata next to the data chunks.
				PdfString biocertref = new PdfString(encryptor.getCertificateMetaData());
				signdict.put(new PdfName("bPRO_sigBioCertRef"), biocertref);
				
			}
			
			// Fixed software and device descriptors are written for every positioned signature,
			// whether or not biometric data is embedded. The three device entries all repeat the
			// client platform, or an empty string when none is set.
			signdict.put(new PdfName("bPRO_sigSoftwareMaker"), new PdfString("Sample Vendor Corp, Sampletown"));
			signdict.put(new PdfName("bPRO_sigSoftwareMakerContact"), new PdfString("www.vendor.example"));
			signdict.put(new PdfName("bPRO_sigSoftwareVersion"), new PdfString(Version.getAppVersion()));
			signdict.put(new PdfName("bPRO_sigDeviceMaker"), new PdfString(sign.getClientplatform()!=null?sign.getClientplatform():""));
			signdict.put(new PdfName("bPRO_sigDeviceMakerContact"), new PdfString("info@vendor.example"));
			signdict.put(new PdfName("bPRO_sigDeviceId"), new PdfString(sign.getDeviceId()));
			signdict.put(new PdfName("bPRO_sigDeviceModel"), new PdfString(sign.getClientplatform()!=null?sign.getClientplatform():""));
			signdict.put(new PdfName("bPRO_sigDeviceVersion"), new PdfString(sign.getClientplatform()!=null?sign.getClientplatform():""));
			// The bPRO_sigVersion entry falls back to "Entwicklung" when the application version
			// is blank.
			String versionStr = Version.getAppVersion();
			if(versionStr==null || versionStr.trim().length()==0) {
				versionStr = "Entwicklung";
			}
			signdict.put(new PdfName("bPRO_sigVersion"), new PdfString(versionStr)); //Applicationversion
			signdict.put(new PdfName("bPRO_iS2_HashCheckPossible"), new PdfString("true"));
			// The event runs when iText creates the signature dictionary, so the entries collected
			// in signdict land in that same dictionary.
			sap.setSignatureEvent(new PdfSignatureAppearance.SignatureEvent(){
				@Override
				public void getSignatureDictionary(PdfDictionary sig) {
					sig.merge(signdict);
				}
			});
		}
		
		// The location is written as "latitude,longitude", and only when both coordinates are
		// present.
		GPSData location = sign.getLocation();
		if (location != null && location.getLatitude() != null && location.getLongitude() != null) {
			sap.setLocation(location.getLatitude() + "," + location.getLongitude());
		}
		
		addSignatureMetaInfos(sap, sign, datenschutzErklaerung);
		

		// When no server timestamp is set yet, the current UTC time is stored on the signature
		// itself, so the caller's SignatureData is changed. That stored value is then parsed and
		// passed to the timestamper.
		if (engineCfg.isTsaEnabled()) {
			if (sign.getServertimestamp() == null) {
				sign.setServertimestamp(TimeUtil.getUTCTimeStamp());
			}

			tsaTimeStamper.timestamp(sap, certkeydata, TimeUtil.parseUTCTimeStamp(sign.getServertimestamp()));
		} else {
			// A NullPointerException raised while closing is ignored. Other exceptions propagate.
			try {
				stamper.close();
			} catch (NullPointerException exp) {

			}
		}
	}

	/**
	 * Adds a certification signature with the engine key and no visible appearance. The level set
	 * here is kept by every later signing pass.
	 */
	protected void stampCertificate(ISignEngineConfig engineCfg, String filename, String transaktionsnummer, String ownerPasswordForReading, InputStream source, int count, int version, OutputStream dest) throws DocumentException, IOException, SignEngineException {
		
		final char certificateLevel = 3; // form filling and annotations allowed
		
		InsignPdfStamper stamper  = createSignature(count, version, dest, source, filename, transaktionsnummer, ownerPasswordForReading);
		InsignPdfSignatureAppearance sap = (InsignPdfSignatureAppearance) stamper.getSignatureAppearance();

		sap.setCertificationLevel(certificateLevel);
		sap.setCrypto(certkeydata.getKey(), certkeydata.getChain(), null, PdfSignatureAppearance.SELF_SIGNED);

		
		if(engineCfg.isTsaEnabled()){
			// Unlike stampSignatureInternal, the timestamp here is always the current time.
			tsaTimeStamper.timestamp(sap, certkeydata, new Date());			
		}else{
			try{
				stamper.close();
			}catch (NullPointerException exp) {
			         
			}	
		}
		dest.close();
	}

	/**
	 * Runs up to two passes. The first fills fields, adds signature fields and watermarks and
	 * removes scripts into tmpdest. The second reopens that result and flattens or locks fields
	 * into dest. count is returned unchanged.
	 */
	protected int stampTANAndAnnotations(WaterMarkConfig watermarkConfig, ISignEngineConfig engineCfg, String transaktionsnummer, InputStream source, OutputStream dest, int count, int version, Document doc, boolean formonly, boolean putFieldRefsIntoModel, boolean includebiodata, boolean isForSignature) throws IOException, DocumentException, SignEngineConfigException{
		// reader and stamper
		boolean flatBioData = noBioDataType.equalsIgnoreCase("flat") && !includebiodata;

		ByteArrayOutputStream tmpdest = new ByteArrayOutputStream();
		// Append mode is used only when flatBioData is false, the flattening mode is not flatten,
		// formonly is false and the document allows appending. For example, makereadonly with a
		// full, appendable document keeps append mode.
		PdfStamper stamper  = iTextFactory.createStamper(count, version, tmpdest, source, doc.getDisplaynameNullAsEmpty(), transaktionsnummer, doc.getOwnerPasswordForReading(), flatBioData?false:engineCfg.getFormflattening()!=FormFlatteningMode.flatten && !formonly && doc.isCanWriteInAppendMode());

		// Annotations and empty signature fields are stamped before the watermarks.
		stampAnnotations(doc, stamper, putFieldRefsIntoModel, flatBioData);

		if(!formonly){
			//Watermarks nur stempeln, wenn nicht formonly
			getWatermarkStamper().stampWatermarks(stamper, watermarkConfig, transaktionsnummer, doc.getId());
		}
		
		if (engineCfg.isRemoveScripts()) {
			// remove javascript from the document
			getJavaScriptRemover().removeJavaScripts(stamper);
		}
		
		stamper.close();


		// flatBioData forces flattenall, including signatures. formonly disables flattening.
		// Otherwise the engine setting applies.
		FormFlatteningMode formFlattening = flatBioData?FormFlatteningMode.flattenall:formonly?FormFlatteningMode.none:engineCfg.getFormflattening();
		if (formFlattening != FormFlatteningMode.none) {

			PdfStamper stamper2  = iTextFactory.createStamper(count, version, dest, new ByteArrayInputStream(tmpdest.toByteArray()), doc.getDisplaynameNullAsEmpty(), transaktionsnummer, doc.getOwnerPasswordForReading(), flatBioData?false:engineCfg.getFormflattening()!=FormFlatteningMode.flatten && !formonly && doc.isCanWriteInAppendMode());
			// hasBeenSigned only matters for readonlywhensigned.
			flatten(stamper2, formFlattening, doc.hasBeenSigned());

			// Runs after flattening, so only signature fields that survived get the red
			// background.
			setSignatureFieldsBackground(stamper2);
			stamper2.close();
		} else {
			// Without flattening, the first pass's bytes are the stage result.
			IOUtils.write(tmpdest.toByteArray(), dest);
		}

		return count;
	}

	/**
	 * Fills text annotations first, then adds empty signature fields. Each step only runs when its
	 * map is non-null, and signature locks are removed only inside stampTextAnnotations.
	 */
	@Override
	public void stampAnnotations(Document doc, PdfStamper stamper, boolean putFieldRefsIntoModel, boolean isForSignature) throws DocumentException, IOException, SignEngineConfigException {
		
		if (doc.getAnnotationMap() != null) {
			stampTextAnnotations(stamper, doc.getAnnotationConfigMap(), doc.getAnnotationMap(), doc.hasBeenSigned(), doc, isForSignature);
		}

		if (doc.getSignatureMap() != null) {
			createEmptySignatureFields(stamper, doc.getSignatureConfigMap(), doc.getSignatureMap(), putFieldRefsIntoModel);	
		}
	}
	
	/**
	 * Maps each flattening mode to its field operation. none and any other value leave the fields
	 * unchanged.
	 */
	private void flatten(PdfStamper stamper, FormFlatteningMode formFlattening, boolean hasBeenSigned) {
		switch(formFlattening){
			case flatten://alle Formfelder bis auf vorhandene Signaturen werden geflattened
				flattenFormFields(stamper, true);
				break;
			case flattenall://alle Formfelder incl. Signaturen werden geflattened  (bPro)
				flattenFormFields(stamper, false);
				break;
			case readonlywhensigned: //alle Formfelder sind nach dem signieren gesperrt
				if(hasBeenSigned){
					setFormFieldsReadOnly(stamper);
				}
				break;
			case makereadonly:
				setFormFieldsReadOnly(stamper);
				break;
			default:
		}
	}
	
	/**
	 * Opens a signing stamper, trying append mode first so earlier signatures stay valid.
	 * Documents with JavaScript, or any exception during the first attempt, trigger a reopen in
	 * non-append mode. That retry depends on in.reset() rewinding the stream, which a
	 * ByteArrayInputStream does to its start.
	 */
	protected InsignPdfStamper createSignature(int step, int version, OutputStream dest,
			InputStream in, String filename, String transaktionsnummer, String ownerPasswordForReading)
					throws IOException, DocumentException {
		InsignPdfStamper stamper=null;
		boolean appendmode=true;
		
		try {
			// The owner password is passed as UTF-8 bytes. A null password means no password.
			InsignPdfReader reader = new InsignPdfReader(in, ownerPasswordForReading==null?null:ownerPasswordForReading.getBytes("UTF-8"));
			if (javaScriptRemover.hasJavaScripts(reader)) {
				appendmode=false;
			} else {
				// Version 0 passes char zero, which tells iText to keep the document's PDF
				// version.
				stamper = InsignPdfStamper.createSignature(reader, dest, (char) version, true);
			}
		} catch (Exception oExp) {
			pDFProblemReporter.reportPDFProblem(in, oExp, filename, transaktionsnummer, "File cannot be opened in append mode. Opening in non-append mode. (step"+step+")");
			appendmode=false;
		}

		if(!appendmode){
			try {
				in.reset();
				InsignPdfReader reader = new InsignPdfReader(in, ownerPasswordForReading==null?null:ownerPasswordForReading.getBytes("UTF-8"));
				stamper = InsignPdfStamper.createSignature(reader, dest, (char) version, false);
			} catch (DocumentException oExp2) {
				// Only a DocumentException on the second attempt is reported before being
				// rethrown. An IOException propagates without a report.
				pDFProblemReporter.reportPDFProblem(in, oExp2, filename, transaktionsnummer, "File cannot be opened. (step"+step+")");
				throw oExp2;
			}
		}
		return stamper;
	}

	/**
	 * The configured contact wins over the signer's contact data. For the reason, a privacy
	 * statement wins, then the configured reason. With neither set, no reason is written.
	 */
	protected void addSignatureMetaInfos(PdfSignatureAppearance sap, SignatureData sign, String datenschutzErklaerung) {
		if (StringUtils.isNotBlank(signatureContact)) {
			sap.setContact(signatureContact);
		} else {
			sap.setContact(sign.getSignerContactData());
		}

		if (StringUtils.isNotBlank(datenschutzErklaerung)) {
			sap.setReason(datenschutzErklaerung);
		} else if (StringUtils.isNotBlank(signatureReason)) {
			sap.setReason(signatureReason);
		}
		
	}

	/**
	 * Runs in two passes. The first collects the chosen value for each radio group from the ids of
	 * annotations set to "true". The second writes every annotation, either into an existing field
	 * via its field reference or as a new checkbox, text field or drawn mark. Blank signature
	 * fields then lose their locks.
	 */
	protected void stampTextAnnotations(PdfStamper stamper, Collection<AnnotationConfiguration> textAnnotationConfigMap, Collection<AnnotationData> textAnnotationData, boolean hasBenSigned, Document doc, boolean isForSignature) throws DocumentException, IOException {
		boolean isPDFA=pdfUtils.isPdfA(stamper.getReader());
		//TODO: Performance
		Map<String,String> fieldrefmap = new HashMap<String,String>();
		for (AnnotationData txt : textAnnotationData) {
			AnnotationConfiguration cfg = findConfigForTextAnnotation(textAnnotationConfigMap, txt);
			// In the first pass, annotations with a non-radio config are skipped. Annotations with
			// no config at all fall through, but only radio configs add anything to the map.
			if(cfg!=null && !cfg.getType().equals("radio")){
				continue;
			}
			String fieldref=null;
			if(cfg!=null && cfg.getType().equals("radio")){
				fieldref = cfg.getPosition().getFieldref();
				if(txt.getText().equals("true")){
					// The id must have the form fieldref#index.value. For example, fieldref
					// "Choice" and id "Choice#2.Yes" store Yes for Choice. Pattern.quote makes
					// dots in the reference match literally. A later match for the same reference
					// overwrites the earlier one.
					String strRegEx = Pattern.quote(fieldref)+"#\\d+\\.(.*)";
					Pattern oPattern =
				           Pattern.compile(strRegEx); 
				    Matcher oMatcher = oPattern.matcher(cfg.getId()); 

				    if(oMatcher.find())
				    {						
						fieldrefmap.put(fieldref,oMatcher.group(1));
				    }else{
				    	Log.jlog.warn("cannot stamp field "+fieldref+" because "+cfg.getId()+" did not match fieldref#index.value");						    	
				    }
				}
			}
		}
		for (AnnotationData txt : textAnnotationData) {
			// Markers produce no output.
			if(txt.getType().equals("marker")){
				continue;
			}
			AnnotationConfiguration cfg = findConfigForTextAnnotation(textAnnotationConfigMap, txt);
			PagePosition position = null;
			if(cfg==null){
				position = txt.getPosition();
				Log.jlog.debug("config not found, using textannotations position (textannotationid:"+txt.getId()+")");
			} else {
				position= cfg.getPosition();
			}


			// A null position is only logged. The annotation then goes to the else branch on page
			// 1.
			if(position == null)
			{
				Log.jlog.warn("Position invalid! textannotationid:"+txt.getId());
			}
			String fieldref = position!=null?position.getFieldref():null;

			if (fieldref != null && fieldref.trim().length()>0){
				//TODO: Performance
				String strTranslated = stamper.getAcroFields().getTranslatedFieldName(fieldref);
				// Radio groups take the value collected in the first pass, and all other fields
				// take the annotation text.
				String strValue = (fieldrefmap.containsKey(fieldref)?fieldrefmap.get(fieldref):txt.getText());
				stamper.getAcroFields().setField(strTranslated, strValue); 
				// For PDF/A checkboxes with exactly one widget, the appearance state is set
				// directly. "yes" in any case maps to Ja, and other values are used as given.
				if(txt.getType().equals("checkbox") && isPDFA){									
					AcroFields.Item item = stamper.getAcroFields().getFieldItem(strTranslated); 
					if(item!=null && item.size()==1){
						item.getValue(0).put(PdfName.AS, new PdfName(strValue.equalsIgnoreCase("yes")?"Ja":strValue));
					}
				}
			}else{    
				// Zero-based positions map to one-based iText pages.
				int pageNumber=position!=null?position.getPage()+1:1;
				if(txt.getType().equals("checkbox")){					
					// "true" or "yes" in any case counts as checked.
					boolean checkboxchecked = txt.getText().equalsIgnoreCase("true") || txt.getText().equalsIgnoreCase("yes");
					// PDF/A output gets a drawn X instead of a form field, and an unchecked box
					// draws nothing.
					if(isPDFA){
						if(checkboxchecked){
							PdfContentByte overContent = stamper.getOverContent(pageNumber);
							overContent.beginText();					
							Rectangle pos = pagePositionConverter.toiTextPageRect(position, stamper.getReader(), pageNumber);
							BaseFont font =  pdfUtils.getBaseFont(stamper.getReader(), Color.black);
	
							// The font size is the smaller of width divided by the X width at size
							// 1 and height divided by the ascent at size 1. For example, a 12x10
							// box with an X width of 0.667 and an ascent of 0.718 gives min(18,
							// 13.9), so 13.9. A zero X width makes the width candidate 12.
							float fsize=0;
							float bw=font.getWidthPoint("X", 1);
							if(bw==0){
								fsize=12;
							}else{
								fsize=java.lang.Math.abs(pos.getWidth())/bw;
							}
							float nfsize=java.lang.Math.abs(pos.getHeight())/font.getFontDescriptor(BaseFont.ASCENT, 1);
	
							fsize=java.lang.Math.min(fsize, nfsize);
	
							overContent.setFontAndSize(font, fsize);					
							// The X is centered horizontally, with its baseline at the top of the
							// box.
							overContent.showTextAligned(PdfContentByte.ALIGN_CENTER, 	"X", (pos.getRight() + pos.getLeft())/2, pos.getTop(), 0);
							overContent.endText();
						}
					}else{
						RadioCheckField field = new RadioCheckField(stamper.getWriter(), pagePositionConverter.toiTextPageRect(position, stamper.getReader(), pageNumber), txt.getId(), "Yes"); //Alles außer "Off" wird angekreuzt
						// The field is rotated to match the page so it displays upright.
						field.setRotation(stamper.getReader().getPageRotation(pageNumber));						
						field.setChecked(checkboxchecked);
						field.setAlignment(Element.ALIGN_LEFT);
						field.setCheckType(RadioCheckField.TYPE_CHECK);
						PdfFormField checkfield = field.getCheckField();
						stamper.addAnnotation(checkfield, pageNumber);	
					}
				}else if(txt.getType().equals("radio")){
					// radio buttons are only set via their field reference
				}else{
					BaseFont baseFont = pdfUtils.getBaseFont(stamper.getReader(), Color.black);
					TextField field = new TextField(stamper.getWriter(), pagePositionConverter.toiTextPageRect(position, stamper.getReader(), pageNumber), txt.getText());
					field.setRotation(stamper.getReader().getPageRotation(pageNumber));
					field.setFont(baseFont);					
					// Hands the field and the annotation to metadataParser before the widget is
					// built.
					metadataParser.writeFieldMetadata(field, txt);					
					PdfFormField txtField = field.getTextField();
					stamper.addAnnotation(txtField, pageNumber);
				}
			}
		}	
		
		// Runs after all fields are filled.
		removeSignatureLocks(stamper);
	}
	
	/**
	 * Adds a blank, printable signature widget for each empty signature that did not come from the
	 * PDF itself. When a signature has no position of its own, the config's position is copied
	 * onto the signature model.
	 */
	protected void createEmptySignatureFields(PdfStamper stamper, Collection<SignatureConfig> signatureConfigs, Collection<SignatureData> signatures, boolean putFieldRefsIntoModel) throws SignEngineConfigException {
		for (SignatureData signature : signatures) {
			SignatureConfig findConfigForSignature = findConfigForSignature(signatureConfigs, signature);
			if (signature.isEmpty() && (findConfigForSignature == null || !findConfigForSignature.isFromPDF())) {
				
				
				PdfFormField sig = PdfFormField.createSignature(stamper.getWriter());
				if(signature.getPosition() == null &&  findConfigForSignature != null){
					signature.setPosition(findConfigForSignature.getPosition());
				}
				
				PagePosition position = signature.getPosition()!=null?signature.getPosition():(findConfigForSignature!=null?findConfigForSignature.getPosition():null);
				// A zero-based page 0 maps to iText page 1, and without any position the widget
				// goes on page 1.
				int page = position != null ? position.getPage() + 1 : 1;
				Rectangle pagerect = getPagePositionConverter().toiTextPageRect(position, stamper.getReader(), page);			
				// Normalizing makes the width and height positive whatever corner order the
				// converter returned.
				pagerect.normalize();
		

				if(position != null && position.getPage()==null )
				{
					throw new SignEngineConfigException("Page invalid! singid:"+signature.getId());
				}
				
				// The blank appearance has exactly the widget's size, so the field draws nothing
				// until it is signed.
				PdfAppearance appearance = PdfAppearance.createAppearance(stamper.getWriter(), pagerect.getWidth(), pagerect.getHeight());

				sig.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);  
				sig.setWidget(pagerect, null);
				sig.setFlags(PdfAnnotation.FLAGS_PRINT);

				if (BooleanUtils.isTrue(signature.getRequired())) {
					sig.setFieldFlags(PdfFormField.FF_REQUIRED);
				}

				// Default appearance: Helvetica at automatic size (0) in black.
				sig.put(PdfName.DA  , new PdfString("/Helv 0 Tf 0 g"));				
				sig.setFieldName(signature.getId());
			
				sig.setPage(page);

				// Writing the id back as the field reference makes stampSignatureInternal later
				// sign this field by name instead of creating a new one.
				if (putFieldRefsIntoModel) {
					signature.getPosition().setFieldref(signature.getId());
				}
				
				stamper.addAnnotation(sig, page);

			}
		}
	}

	/**
	 * Removes the Lock entry from every widget of each blank signature field, so signing one of
	 * them does not lock the fields that entry lists.
	 */
	protected void removeSignatureLocks(PdfStamper stamper){
		AcroFields acroFields = stamper.getAcroFields(); 
		ArrayList fields = acroFields.getBlankSignatureNames();
		for(Object fieldname :  fields){				
			AcroFields.Item item = acroFields.getFieldItem(fieldname.toString());
			for (int i = 0; i < item.size(); i++) {
				PdfDictionary signdict = item.getValue(i);
				PdfObject lock = signdict.get(PdfName.LOCK);
				if (lock != null) {
					signdict.remove(PdfName.LOCK);
					Log.jlog.debug("removed lock from field "+fieldname.toString());
				}
			}
		}
	}

	/**
	 * Marks checkbox, combo, radio and text fields read-only. Signature and list fields are left
	 * unchanged.
	 */
	protected void setFormFieldsReadOnly(PdfStamper stamper) {
		Log.jlog.debug("flattening form field...");
		AcroFields acroFields = stamper.getAcroFields(); 
		Collection fields = acroFields.getFields().keySet();
		for(Object field : fields){
			singleFieldReadonly(acroFields, field);
		}
	}

	/**
	 * Gives every signature field a red background. All other field types are ignored.
	 */
	protected void setSignatureFieldsBackground(PdfStamper stamper) {
		AcroFields acroFields = stamper.getAcroFields(); 
		Collection fields = acroFields.getFields().keySet();
		for(Object field : fields){
			singleFieldBackground(acroFields, field);
		}
	}

	protected void singleFieldBackground(AcroFields acroFields, Object field) {
		String fieldname = field.toString();
		int fieldtype = acroFields.getFieldType(fieldname);
		switch(fieldtype){ 
			case AcroFields.FIELD_TYPE_SIGNATURE:
				acroFields.setFieldProperty(fieldname, "bgcolor", Color.red, null);
			default:
		}
	}

	/**
	 * setfflags adds the read-only bit to the existing field flags rather than replacing them.
	 */
	protected void singleFieldReadonly(AcroFields acroFields, Object field) {
		String fieldname = field.toString();
		int fieldtype = acroFields.getFieldType(fieldname);
		switch(fieldtype){ 
			case AcroFields.FIELD_TYPE_CHECKBOX:
			case AcroFields.FIELD_TYPE_COMBO:
			case AcroFields.FIELD_TYPE_RADIOBUTTON:
			case AcroFields.FIELD_TYPE_TEXT:
				acroFields.setFieldProperty(fieldname, "setfflags", PdfFormField.FF_READ_ONLY, null);
		}
	}

	/**
	 * Queues each field for partial flattening. The flattening itself happens when the stamper is
	 * closed.
	 */
	protected void flattenFormFields(PdfStamper stamper, boolean skipSignatures) {
		AcroFields acroFields = stamper.getAcroFields(); 
		Collection<String> fields = acroFields.getFields().keySet();
		for(String field : fields){
			partialFlatten(stamper, acroFields, field, skipSignatures);
		}
	}

	/**
	 * partialFormFlattening only names the field, and setFormFlattening(true) is what makes iText
	 * flatten the named fields on close. Signature fields are queued only when skipSignature is
	 * false.
	 */
	private void partialFlatten(PdfStamper stamper, AcroFields acroFields, String fieldName, boolean skipSignature) {
		String fieldname = fieldName.toString();
		int fieldtype = acroFields.getFieldType(fieldName);
		switch(fieldtype){ 
			case AcroFields.FIELD_TYPE_CHECKBOX:
			case AcroFields.FIELD_TYPE_COMBO:
			case AcroFields.FIELD_TYPE_RADIOBUTTON:
			case AcroFields.FIELD_TYPE_TEXT:	
				stamper.partialFormFlattening(acroFields.getTranslatedFieldName(fieldname));
				stamper.setFormFlattening(true);				
				break;
			case AcroFields.FIELD_TYPE_SIGNATURE:
				if(!skipSignature){
					stamper.partialFormFlattening(acroFields.getTranslatedFieldName(fieldname));
					stamper.setFormFlattening(true);				
				}else{
					break;
				}
		}
	}

	/**
	 * Bundles the signature and its config, then serializes them with the injected encoder. The
	 * result may be encrypted afterwards.
	 */
	protected byte[] createSignatureMetaData(SignatureData sign, SignatureConfig cfg) throws IOException {
		SignatureMetaData data = new SignatureMetaData();
		data.setData(sign);
		data.setConfig(cfg);
		return encoder.encode(data);
	}

	/**
	 * Embeds the given data as an XML file attachment.
	 */
	protected void addAttachment(PdfWriter writer, byte[] data, String name) throws IOException {
		// The attachment file name includes the given name, and all attachments share the same
		// description.
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(writer, null, "inSign Signaturdaten "+name+".xml", data);
		writer.addFileAttachment("Erweiterte InSign Signaturdaten", fs);
	}

	public String getName() {
		return "SignEngineBIPRO262";
	}

	/**
	 * Returns the document in the requested form. Read-only documents are copied from storage
	 * under a lock on the document. Without a stored signed version, the full signPdf pipeline
	 * runs. Otherwise the stored version with biometric data is returned, or the version without
	 * it, optionally filtered by roles. Checked failures are logged and wrapped.
	 */
	public void getProcessedDocument(WaterMarkConfig watermarkConfig, ISignEngineConfig engineCfg, Document doc, String tan, OutputStream outputstream, boolean embedBioData, boolean formonly, boolean showHiddenSignatures, Set<String> roles, boolean isForSignature, String dateFormat) throws SignEngineException {
		try{
			if(doc.isReadonly()){
				synchronized(doc){
					IOUtils.copy(doc.getDocumentStorage().createInputStream(), outputstream);					
				}
			} else {
				if(false==doc.hasSignedDocument()){
					signPdf(watermarkConfig, engineCfg, outputstream, tan, embedBioData, doc, formonly, showHiddenSignatures, false, isForSignature, dateFormat);
				} else if (embedBioData) {
					IOUtils.write(doc.getSignedDocument(), outputstream);
				} else {
					if(roles!=null){
						IOUtils.write(removenotinRoleSignatures(roles, doc.getSignedDocumentWithoutBioData()), outputstream);
					}else{
						IOUtils.write(doc.getSignedDocumentWithoutBioData(), outputstream);
					}
				}
			}
		}catch(IOException | DocumentException | SignEngineConfigException | DocumentStoreException e){
			Log.jlog.error(e);
			// An empty message is replaced by the exception's simple class name, for example
			// "Fehler beim PDF-Signieren: IOException".
			throw new SignEngineException("Fehler beim PDF-Signieren: "+(StringUtils.isEmpty(e.getLocalizedMessage())?e.getClass().getSimpleName():e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Blanks the images of role-tagged signature XObjects whose role is not in roles. On each page
	 * it checks the XObjects for an INSI_Meta dictionary with INSI_Role. For each non-matching
	 * role, every indirect image in that XObject's own resources is overwritten with the emptygif
	 * bytes under the same object reference. Only page-level XObjects are searched, and matching
	 * roles are kept.
	 */
	protected byte[] removenotinRoleSignatures(Set<String> roles,
			byte[] bs) throws IOException, DocumentException {
		byte[] emptygif = DatatypeConverter.parseBase64Binary("R0lGODlhAQABAIABAP///wAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==");
		PdfReader reader = new PdfReader(bs);
		ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, returnstream);
		for (int i=0;i<stamper.getReader().getNumberOfPages();i++) {
			// Pages are numbered from 1 in iText, so index i reads page i+1.
			PdfDictionary page = reader.getPageN(i+1);
			PdfDictionary resources = page.getAsDict(PdfName.RESOURCES);
			PdfDictionary xobjects = resources.getAsDict(PdfName.XOBJECT);
			if (xobjects != null) {
				for (PdfName name:(Set<PdfName>)xobjects.getKeys()) {
					PdfObject xobj = xobjects.getDirectObject(name);
		        	if (xobj != null && xobj.isStream() ) {
		        		PdfObject meta = ((PRStream)xobj).getDirectObject(new PdfName("INSI_Meta"));
		        		if (meta != null && meta.isDictionary()){
		        			PdfObject role = ((PdfDictionary)meta).getDirectObject(new PdfName("INSI_Role"));
		        			boolean removerole=true;
		        			for(String inputrole:roles){
		        				if(inputrole.equals(role.toString())){
		        					removerole=false;
		        					Log.jlog.debug("Signatureen von Rolle: "+role.toString()+" bleiben erhalten.");
		        					break;
		        				}
		        			}
		        			if(removerole){
		        				Log.jlog.debug("Signaturen von Rolle: "+role.toString()+" werden entfernt.");
		        				PdfDictionary resforName = ((PRStream)xobj).getAsDict(PdfName.RESOURCES);
		        				PdfDictionary xobjectsforName = resforName.getAsDict(PdfName.XOBJECT);
		        				for(PdfName subImageName : (Set<PdfName>)xobjectsforName.getKeys()) {
		        		            PdfObject imgobj = xobjectsforName.get(subImageName);
		        		            if (imgobj.isIndirect()) {
		        		            	// clear the referenced image and write an empty gif under the same reference
		        		            	PdfReader.killIndirect(imgobj);
		        		            	// Reusing the old reference means every content stream
		        		            	// that draws the image now gets the replacement, without
		        		            	// any content being rewritten.
		        		            	stamper.getWriter().addDirectImageSimple(Image.getInstance(emptygif), (PRIndirectReference)imgobj);
		        		            }
		        		        }		        				
		        			}
		        		}		        		
		        	}
				}
			}
        }
        // The stamper must be closed before the buffer holds the finished PDF.
        stamper.close();
		return returnstream.toByteArray();
	}

	/**
	 * Adds one signature to two parallel versions of the document, one with biometric data and one
	 * without, and stores both on doc. The first call starts from the original and stamps
	 * annotations into both copies. Later calls continue from the stored versions, so signatures
	 * accumulate. Any exception is logged and wrapped.
	 */
	public void addSignature(WaterMarkConfig watermarkConfig, ISignEngineConfig engineCfg, Document doc, SignatureData data, String tan, boolean showHiddenSignatures, boolean putFieldRefsIntoModel, String dateFormat, String datenschutzErklaerung) throws SignEngineException{
		try{
			int count=0;
			int version = 0;
			ByteArrayOutputStream destBio = new ByteArrayOutputStream();
			ByteArrayOutputStream destNo = new ByteArrayOutputStream();
			InputStream sourceBio;
			InputStream sourceNo;
			if(doc.hasSignedDocument()){
				sourceBio = new ByteArrayInputStream(doc.getSignedDocument());
				sourceNo = new ByteArrayInputStream(doc.getSignedDocumentWithoutBioData());
			}else{
				sourceBio= doc.createInputStream();
				sourceNo= doc.createInputStream();
				
				if(false==doc.isHasSignedSignatureFields()){
					//Nur stempeln, wenn keine Signatureinträge vorhanden sind
					count=stampTANAndAnnotations(watermarkConfig, engineCfg, tan, sourceBio, destBio, count, version, doc, false, putFieldRefsIntoModel, true, true);
					//Variante ohne Biodaten stempeln
					stampTANAndAnnotations(watermarkConfig, engineCfg, tan, sourceNo, destNo, 0, version, doc, false, putFieldRefsIntoModel, false, true);
					destNo.close();
					destBio.close();
					// Both stamped results become the inputs for the signing pass, and fresh
					// buffers collect the signed output.
					sourceNo = new ByteArrayInputStream(destNo.toByteArray());
					sourceBio = new ByteArrayInputStream(destBio.toByteArray());
					destBio = new ByteArrayOutputStream();
					destNo = new ByteArrayOutputStream();
				}
			}

			SignatureConfig cfg = findConfigForSignature(doc.getSignatureConfigMap(), data);
			// The step number continues after the number of signatures in the map, so it differs
			// from the steps used while stamping.
			count += doc.getSignatureMap().size();
			// The biometric copy always gets a digital signature. The copy without biometric data
			// may become image-only when noBioDataType is "flat".
			stampSignature(engineCfg, doc.getDisplaynameNullAsEmpty(), cfg, doc.getOwnerPasswordForReading(), tan, sourceBio, count, false, version, destBio, data, true, showHiddenSignatures, dateFormat, datenschutzErklaerung);
			stampSignature(engineCfg, doc.getDisplaynameNullAsEmpty(), cfg, doc.getOwnerPasswordForReading(), tan, sourceNo, count, false, version, destNo, data, false, showHiddenSignatures, dateFormat, datenschutzErklaerung);
			
			destBio.close();
			destNo.close();
			doc.setSignedDocument(destBio.toByteArray());
			doc.setSignedDocumentWithoutBioData(destNo.toByteArray());
			
		}catch(Exception e){
			Log.jlog.error(e);
			throw new SignEngineException("Fehler beim PDF-Signieren: "+e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Stamps only watermarks and, when configured, removes scripts, writing straight to outstream
	 * in a single pass. Append mode is used unless the flattening mode is flatten or the document
	 * cannot be appended.
	 */
	public void stampWatermarks(WaterMarkConfig watermarkConfig, String transaktionsnummer, Document document, ISignEngineConfig signEngineConfig, OutputStream outstream) throws IOException, DocumentStoreException, DocumentException {
		PdfStamper stamper  = iTextFactory.createStamper(0, 0, outstream, document.createInputStream(), document.getDisplaynameNullAsEmpty(), transaktionsnummer, document.getOwnerPasswordForReading(), signEngineConfig.getFormflattening()!=FormFlatteningMode.flatten && document.isCanWriteInAppendMode());

		getWatermarkStamper().stampWatermarks(stamper, watermarkConfig, transaktionsnummer, document.getId());

		if (signEngineConfig.isRemoveScripts()) {
			// remove javascript from the document
			getJavaScriptRemover().removeJavaScripts(stamper);
		}
		stamper.close();
	}

    /**
     * Reloads the signing key, so a changed keystore property applies to the next signing pass.
     */
    public void propertiesRealoded() {
		init();
	}

	public String getSignatureContact() {
		return signatureContact;
	}

	public void setSignatureContact(String signatureContact) {
		this.signatureContact = signatureContact;
	}

	public String getSignatureReason() {
		return signatureReason;
	}

	public void setSignatureReason(String signatureReason) {
		this.signatureReason = signatureReason;
	}

	public String getNoBioDataType() {
		return noBioDataType;
	}

	public void setNoBioDataType(String noBioDataType) {
		this.noBioDataType = noBioDataType;
	}

	/**
	 * Replaces the key used by every later signing pass, without the checks that init performs.
	 */
	public void setCertkeydata(KeyData certkeydata) {
		this.certkeydata = certkeydata;
	}

	public KeyData getCertkeydata() {
		return certkeydata;
	}

	public void setSignature2Image(Signature2Image signature2Image) {
		this.signature2Image = signature2Image;
	}

	public Signature2Image getSignature2Image() {
		return signature2Image;
	}

	public void setPDFProblemReporter(PDFProblemReporter pDFProblemReporter) {
		this.pDFProblemReporter = pDFProblemReporter;
	}

	public PDFProblemReporter getPDFProblemReporter() {
		return pDFProblemReporter;
	}

	public void setEncoder(SignMetaDataEncoder encoder) {
		this.encoder = encoder;
	}

	public SignMetaDataEncoder getEncoder() {
		return encoder;
	}

	public void setEncryptor(SignMetaDataEncryptorBIPRO262 encryptor) {
		this.encryptor = encryptor;
	}

	public SignMetaDataEncryptorBIPRO262 getEncryptor() {
		return encryptor;
	}

	public void setWatermarkStamper(WatermarkStamper watermarkStamper) {
		this.watermarkStamper = watermarkStamper;
	}

	public WatermarkStamper getWatermarkStamper() {
		return watermarkStamper;
	}

	public void setJavaScriptRemover(JavaScriptRemover javaScriptRemover) {
		this.javaScriptRemover = javaScriptRemover;
	}

	public JavaScriptRemover getJavaScriptRemover() {
		return javaScriptRemover;
	}

	public void setKeyutils(KeystoreUtils keyutils) {
		this.keyutils = keyutils;
	}

	public KeystoreUtils getKeyutils() {
		return keyutils;
	}

	public void setPagePositionConverter(PagePositionConverter pagePositionConverter) {
		this.pagePositionConverter = pagePositionConverter;
	}

	public PagePositionConverter getPagePositionConverter() {
		return pagePositionConverter;
	}

	public void setPdfUtils(PdfUtils pdfUtils) {
		this.pdfUtils = pdfUtils;
	}

	public PdfUtils getPdfUtils() {
		return pdfUtils;
	}

	public void setTsaTimeStamper(TSATimeStamper tsaTimeStamper) {
		this.tsaTimeStamper = tsaTimeStamper;
	}

	public TSATimeStamper getTsaTimeStamper() {
		return tsaTimeStamper;
	}

	public void setColorConverter(ColorConverter colorConverter) {
		this.colorConverter = colorConverter;
	}

	public ColorConverter getColorConverter() {
		return colorConverter;
	}

	public void setMetadataParser(MetadataParser metadataParser) {
		this.metadataParser = metadataParser;
	}

	public MetadataParser getMetadataParser() {
		return metadataParser;
	}	
	
}
