/*
 * Scans a stored PDF for signature and annotation tags and turns each one into a SignatureConfig
 * or an AnnotationConfiguration with its page position. processFields loads the document and finds
 * text tags with the configured regular expression through PDFSearch. When QR scanning is on, it
 * also walks every page's content stream to decode QR codes in images. Both paths end in
 * processField, which parses the tag's lenient JSON body and appends to the result lists. Those
 * lists are instance fields, replaced at the start of each processFields call and read afterwards
 * through the getters. init must have run while scanning was enabled, since it builds the mapper
 * and reference point that processFields uses.
 */
package de.is2.insign.fieldparser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.RefPoint;
import org.apache.pdfbox.util.ExtractResult;
import org.apache.pdfbox.util.Matrix;
import org.dozer.DozerBeanMapper;
import org.dozer.loader.api.BeanMappingBuilder;
import org.dozer.loader.api.TypeMappingOption;
import org.dozer.loader.api.TypeMappingOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * InSignSignatureTagsParser takes a Document filestream seeks for corresponding
 * Signature and Annotation tags which hold the definition for either a
 * SignatureConfig or an AnnotationConfiguration
 * 
 *
 */
@Component
public class InSignSignatureTagsParser implements PropertyReloadingWatcher {
	/**
	 * Master switch: when false, processFields and init return at once and nothing is scanned or
	 * built.
	 */
	@Value("${sigtags.scan.enabled}")
	private boolean enabled;

	/**
	 * Turns on the second pass that decodes QR codes in page images; text tags are scanned whether
	 * or not it is set.
	 */
	@Value("${qrtags.scan.enabled}")
	private boolean qrenabled;

	@Value("${sigtags.scan.uiupload}")
	private boolean uiuploadenabled;

	/**
	 * Compiled with DOTALL on each processFields call, so a tag may span lines; hits are converted
	 * with a RegExpGroupMatchConverter built for the group name data, and that group's text
	 * becomes the tag body.
	 */
	@Value("${sigtags.scan.expression}")
	private	String scanExpression;
	
	/**
	 * Parsed into refPoint by init, so a change takes effect only after init runs again.
	 */
	@Value("${sigtags.scan.refpoint}")
	private String refPointExpression;

	/**
	 * Fallback passed to the units converter when a text tag sets no h; QR tags use the image
	 * height instead.
	 */
	@Value("${sigtags.default.height}")
	private String defaultHeight;
	
	@Value("${sigtags.default.width}")
	private String defaultWidth;
	
	/**
	 * Set by init to a NoNullMapper, which copies tag values onto a signature without overwriting
	 * its defaults with null or empty values.
	 */
	private	DozerBeanMapper mapper;
	
	@Autowired
	private PDFSearch search;	

	@Autowired
	private PositionPlausi positionPlausi;
	
	@Autowired
	private PDFUnitsConverter unitsConverter;
	
	/**
	 * Output of the last processFields call, in the order the tags were found: text tags first,
	 * then QR tags page by page.
	 */
	private List<SignatureConfig> signFields = new ArrayList<SignatureConfig>();

	private List<AnnotationConfiguration> annotationConfigs = new ArrayList<AnnotationConfiguration>();
	
	private List<AnnotationData> annotationData = new ArrayList<AnnotationData>();

	/**
	 * IDs handed out in the current pass, checked together with the document's own configs so that
	 * no two tags of one pass share a signature ID, nor reuse one already in the document.
	 */
	private List<String> signIDs =  new ArrayList<String>();
	
	private List<String> annotationIDs = new ArrayList<String>();
	
	private NullAwareBeanUtilsBean beanutil = new NullAwareBeanUtilsBean();
	
	private RefPoint refPoint;
	
	public void processFields(Document doc) throws InvalidPasswordException, IOException, DocumentStoreException {
		// Returns without touching the lists when disabled, so callers still see the previous
		// results.
		if (false == enabled) {
			return;
		}
		// New list objects rather than cleared ones, so a list obtained from an earlier getter
		// call keeps the old results.
		signFields = new ArrayList<SignatureConfig>();
		annotationConfigs = new ArrayList<AnnotationConfiguration>();
		annotationData = new ArrayList<AnnotationData>();
		annotationIDs = new ArrayList<String>();
		signIDs = new ArrayList<String>();
		Pattern pattern = Pattern.compile(scanExpression, Pattern.DOTALL);

		long start = System.currentTimeMillis();
		try (InputStream in = doc.createInputStream();
				PDDocument document = PDDocument.load(in)) {
			Log.jlog.debug("loading document took "
					+ (System.currentTimeMillis() - start) + "ms");
			start = System.currentTimeMillis();
			// refPoint comes from init; each hit carries the tag body that processField reads.
			List<ExtractResult> results = search.find(document, pattern, refPoint,
					new RegExpGroupMatchConverter("data"));
			ObjectMapper om = createJSONMapper();
			for (ExtractResult field : results) {
				// false: size comes from the tag's w and h keys or the defaults, not from the hit.
				processField(om, field,doc,false);
			}
			if (qrenabled) {
				// One engine serves all pages; pageNum starts at 0 and is advanced after each
				// page, so QR tags get a zero-based page index.
				GetImageLocationsAndSize printer = new GetImageLocationsAndSize(om,doc);
				for (PDPage page : document.getPages()) {
					printer.processPage(page);
					printer.pageNum++;
				}
			}
			Log.jlog.debug("parsing document took "
					+ (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Turns every opaque pixel that is not pure white into opaque black, leaving a two-tone image
	 * for the QR reader; fully transparent pixels stay and are read as white. The image is changed
	 * in place.
	 */
	private void doFilter(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		// Reads all pixels as ARGB ints, row by row with scan width w, so pixel (x, y) sits at
		// index y*w + x; e.g. 0x80FF0000, half-transparent red, has alpha 0x80 and becomes
		// 0xFF000000.
		int[] rgb = img.getRGB(0, 0, w, h,null,0,w);
		for (int i=0; i < rgb.length; i++) {
			// leave whites and transparent pixels untouched
			if (rgb[i] != 0xffffffff && (rgb[i] >>> 24) != 0) {
				// overwrite everything different to white with opaque black
				rgb[i] = 0xff000000;
			}
		}
		// Writes the array back with the same layout, so the caller's image is now changed.
		img.setRGB(0, 0, w,h, rgb, 0, w);
	}
	
	/**
	 * reads a QRCode from given image
	 * 
	 * @param image
	 *            the image to extract
	 * @return the decoded text
	 * @throws NotFoundException
	 */
	public String readQRCode(BufferedImage image) throws NotFoundException {
		// Filtering first leaves the binarizer nothing but black and white to work with.
		doFilter(image);
		// With an empty hint map the reader uses its defaults and tries every format it supports,
		// not only QR codes.
		Map<DecodeHintType, Object> decodehintMap = new HashMap<DecodeHintType, Object>();
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(image)));
		// Throws NotFoundException when no code is found; the page engine treats that as an image
		// without a tag.
		Result qrCodeResult = new MultiFormatReader().decode(binaryBitmap,
				decodehintMap);
		return qrCodeResult.getText();
	}

	/**
	 * creates a Object Mapper to transform a simple JSON String into a
	 * SignatureConfig or an AnnotationConfiguration.
	 * 
	 * @return the mapper
	 */
	protected ObjectMapper createJSONMapper() {
		ObjectMapper om = new ObjectMapper();
		// These lenient settings let tags be written by hand, so a body such as type:'text' parses
		// without quoted field names.
		om.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		om.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		om.configure(
				JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		om.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		// A missing array entry such as [1,,2] reads as null instead of failing.
		om.configure(JsonParser.Feature.ALLOW_MISSING_VALUES, true);
		// The same body is read as a Map, as AnnotationData and as SignatureConfig, so keys that a
		// target class lacks must be skipped rather than rejected.
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return om;
	}

	
	/**
	 * parses the matches in the document
	 * @param jsonMapper the simple JSON parsger to create SignatureConfig
	 * @param field Position where the tag was found 
	 */
	protected void processField(ObjectMapper jsonMapper,
			ExtractResult field, Document doc, boolean useWidthAndHeightFromResult) {
		// The whole tag is handled in one try: any failure logs the tag and skips it, and nothing
		// is added to the lists for it.
		try {
			Map<String, Object> meta = new HashMap<String, Object>();
			String json = field.getGroup();
			// replace typographic quotes, which are not valid in JSON expressions, by plain quotes
			json = json.replaceAll("[\\u2018\\u2019\\u201A\\u201B]", "'").replaceAll("[\\u201C\\u201D\\u201E\\u201F]","\"");
			// A blank body leaves meta empty, so the size falls back to the defaults and the
			// offsets to 0; the braces turn a body such as type:'text' into the object
			// {type:'text'}.
			if (StringUtils.isNotBlank(json)) {
				meta = jsonMapper.readValue("{" + json.toString() + "}",
						Map.class);
			}
			
			float pageWidth = field.getPageSize().getWidth();
			float pageHeight = field.getPageSize().getHeight();
			double w;
			double h;
			// Example: a QR image 119 units wide on a page 595 wide gives w = 0.2.
			if (useWidthAndHeightFromResult)
			{
				// On QR-Code scan the size is already set
				w = field.getW() / pageWidth;
				h = field.getH() / pageHeight;
			} else {
				w = unitsConverter.toPercentile(meta.get("w"), defaultWidth, pageWidth);
				h = unitsConverter.toPercentile(meta.get("h"), defaultHeight, pageHeight);
			}
			// Offset relative to the position of the tag
			double x = unitsConverter.toPercentile(meta.get("x"), "0", pageWidth);
			// meta values are passed on as read from the JSON, so they may be strings or numbers;
			// a missing key uses the default "0".
			double y = unitsConverter.toPercentile(meta.get("y"), "0", pageHeight);
			
			PagePosition position = new PagePosition();
			position.setPage(field.getPage());
			position.setW(w);
			position.setH(h);
			// Tag position as a fraction of the page size, plus the offset; e.g. a tag at x = 119
			// on a page 595 wide with an x offset of 0 gives X0 = 0.2.
			position.setX0(x + (field.getX() / pageWidth));
			position.setY0(y + (field.getY() / pageHeight));
			
			// only the types text and checkbox create an annotation, everything else a signature
			if ((meta.get("type") != null) && (meta.get("type").equals("text") || meta.get("type").equals("checkbox"))) {
				AnnotationConfiguration annoConfig = new AnnotationConfiguration();
				AnnotationData data = new AnnotationData();
				// The default ID is numbered from this pass only; e.g. the third annotation tag
				// starts as Annotation3 before the clash check below.
				annoConfig.setId("Annotation"+(annotationConfigs.size()+1));
				annoConfig.setPosition(position);
				// Counts this pass's annotations plus all configs already in the document: with 2
				// earlier annotation tags, 3 stored annotations and 1 stored signature, it is 3 +
				// 3 + 1 = 7.
				annoConfig.setPosindex(annotationConfigs.size()+1+doc.getAnnotationConfigMap().size()+doc.getSignatureConfigMap().size());
				annoConfig.setVisibility("0");
				annoConfig.setReadonly(false);
				annoConfig.setType(meta.get("type").toString());
				data.setText("");
				
				// Set before the tag's JSON is applied, so a checkbox tag can still supply its own
				// values or default.
				if (meta.get("type").equals("checkbox")) {
					annoConfig.setPossibleValues(Arrays.asList(new String[]{"true","false"}));
					annoConfig.setDefaulttext("false");
					data.setText("false");
				}
				
				if (StringUtils.isNotBlank(json)) {
					// Apply all settings of Tag
					AnnotationData cfgjson = jsonMapper.readValue("{" + json.toString() + "}",
							AnnotationData.class);
					if (cfgjson != null) {
						beanutil.copyProperties(annoConfig, cfgjson);
						beanutil.copyProperties(data, cfgjson);
					}
				} 
				
				// Runs after the JSON copy so that data also carries the final config values,
				// including any the tag overrode.
				beanutil.copyProperties(data, annoConfig);
				
				
				int counter = 0;
				String idBase = annoConfig.getId();
				// The tag may have replaced the ID; the suffix always goes on idBase, so clashes
				// yield idBase_0, idBase_1 and so on, never idBase_0_1.
				while (doc.getAnnotationConfig(annoConfig.getId()) != null || annotationIDs.contains(annoConfig.getId())) {
					annoConfig.setId(idBase + "_" + counter);
					counter++;
				}				
				annotationIDs.add(annoConfig.getId());

				annotationData.add(data);
				annotationConfigs.add(annoConfig);
				// Returning here ensures that an annotation tag never also becomes a signature.
				return;
			}
			
			SignatureConfig signatureConfig = new SignatureConfig();
			signatureConfig.setId("Signatur"+(signFields.size()+1));
			// Same scheme as for annotations, but counting this pass's signatures.
			signatureConfig.setPosindex(signFields.size()+1+doc.getSignatureConfigMap().size()+doc.getAnnotationConfigMap().size());
			signatureConfig.setRequired(true);
			// Marks the config as coming from a tag, unlike the textsearch source set by the text
			// search converter.
			signatureConfig.setSource("sigtag");

			if (StringUtils.isNotBlank(json)) {
				// Mapped through NoNullMapper, so null or empty values in the tag keep the
				// defaults set above.
				SignatureConfig cfgjson = jsonMapper.readValue("{"
						+ json.toString() + "}", SignatureConfig.class);
				// copy with Nullharmless Mapper
				if (cfgjson != null)
					mapper.map(cfgjson, signatureConfig);
			}
			// Set after the mapping so that a position in the tag body cannot replace the one
			// computed from the hit.
			signatureConfig.setPosition(position);
			// Checked under the ID as it stands before any clash suffix is added.
			positionPlausi.plausiPosition(signatureConfig.getId(), position);
			Log.jlog.debug("found ##SIG Tag: " + signatureConfig);
			int counter = 0;
			String idBase = signatureConfig.getId();
			while (doc.getSignatureConfig(signatureConfig.getId()) != null || signIDs.contains(signatureConfig.getId())) {
				signatureConfig.setId(idBase + "_" + counter);
				counter++;
			}
			signIDs.add(signatureConfig.getId());
			signFields.add(signatureConfig);
		} catch (Exception e) {
			Log.jlog.error("Unparseable Signature-Tag in PDF", e);
		}
	}
	
	@PostConstruct
	public void init() {
		// When disabled, mapper and refPoint stay as they were, which is null if they were never
		// set.
		if (false == enabled) {
			return;
		}
		mapper= new NoNullMapper();
		// Parsed once here and reused by every processFields call.
		refPoint = new RefPoint(refPointExpression);
	}
	
	/**
	 * NoNullMapper is used to copy SignatureConfigs that do not contain null or empty String values 
	 */
	public class NoNullMapper extends DozerBeanMapper {
		/**
		 * Registers one SignatureConfig-to-SignatureConfig mapping that skips null and
		 * empty-string source values; e.g. a tag that omits a property leaves the target's value
		 * as it was.
		 */
		public NoNullMapper() {
			addMapping(new BeanMappingBuilder() {
				@Override
				protected void configure() {
					mapping(SignatureConfig.class, SignatureConfig.class,
							new TypeMappingOption[] { TypeMappingOptions.mapNull(false),
							TypeMappingOptions.mapEmptyString(false) });
				}
			});
		}
	}

	@Override
	public void propertiesRealoded() {
		// Rebuilds mapper and refPoint from the reloaded values, so a mapper set through setMapper
		// is replaced whenever scanning is enabled.
		init();
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isQrenabled() {
		return qrenabled;
	}

	public void setQrenabled(boolean qrenabled) {
		this.qrenabled = qrenabled;
	}

	public boolean isUiuploadenabled() {
		return uiuploadenabled;
	}

	public void setUiuploadenabled(boolean uiuploadenabled) {
		this.uiuploadenabled = uiuploadenabled;
	}

	public String getScanExpression() {
		return scanExpression;
	}

	public void setScanExpression(String scanExpression) {
		this.scanExpression = scanExpression;
	}

	public String getRefPointExpression() {
		return refPointExpression;
	}

	public void setRefPointExpression(String refPointExpression) {
		this.refPointExpression = refPointExpression;
	}

	public String getDefaultHeight() {
		return defaultHeight;
	}

	public void setDefaultHeight(String defaultHeight) {
		this.defaultHeight = defaultHeight;
	}

	public String getDefaultWidth() {
		return defaultWidth;
	}

	public void setDefaultWidth(String defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public DozerBeanMapper getMapper() {
		return mapper;
	}

	public void setMapper(DozerBeanMapper mapper) {
		this.mapper = mapper;
	}

	public PDFSearch getSearch() {
		return search;
	}

	public void setSearch(PDFSearch search) {
		this.search = search;
	}

	public PositionPlausi getPositionPlausi() {
		return positionPlausi;
	}

	public void setPositionPlausi(PositionPlausi positionPlausi) {
		this.positionPlausi = positionPlausi;
	}

	/**
	 * Returns the live list of the last pass; the next processFields call swaps in a new list
	 * instead of changing this one.
	 */
	public List<SignatureConfig> getSignFields() {
		return signFields;
	}

	public void setSignFields(List<SignatureConfig> signFields) {
		this.signFields = signFields;
	}

	public List<AnnotationConfiguration> getAnnotationConfigs() {
		return annotationConfigs;
	}

	public void setAnnotationConfigs(List<AnnotationConfiguration> annotationConfigs) {
		this.annotationConfigs = annotationConfigs;
	}

	public List<AnnotationData> getAnnotationData() {
		return annotationData;
	}

	public void setAnnotationData(List<AnnotationData> annotationData) {
		this.annotationData = annotationData;
	}

	public List<String> getSignIDs() {
		return signIDs;
	}

	public void setSignIDs(List<String> signIDs) {
		this.signIDs = signIDs;
	}

	public List<String> getAnnotationIDs() {
		return annotationIDs;
	}

	public void setAnnotationIDs(List<String> annotationIDs) {
		this.annotationIDs = annotationIDs;
	}

	/**
	 * gets images from PDF Page and scans patterns "##SIG .. tag"
	 * 
	 */
	public class GetImageLocationsAndSize extends PDFStreamEngine {
		/**
		 * Zero-based page index; processFields advances it after each page, and the engine itself
		 * never changes it.
		 */
		public int pageNum = 0;
		private ObjectMapper om;
		private Document doc;

		public GetImageLocationsAndSize(ObjectMapper om, Document doc) {
			this.om = om;
			this.doc = doc;
			// Registers only the cm, Do, gs, q, Q and Tm handlers, enough to keep the
			// transformation matrix current; text-showing operators are not handled.
			addOperator(new Concatenate());
			addOperator(new DrawObject());
			addOperator(new SetGraphicsStateParameters());
			addOperator(new Save());
			addOperator(new Restore());
			addOperator(new SetMatrix());
		}

		@Override
		protected void processOperator(Operator operator,
				List<COSBase> operands) throws IOException {
			String operation = operator.getName();
			// Do is intercepted here instead of being passed to DrawObject, so images are read
			// here and forms are walked by hand.
			if ("Do".equals(operation)) {
				COSName objectName = (COSName) operands.get(0);
				PDXObject xobject = getResources().getXObject(objectName);
				if (xobject instanceof PDImageXObject) {
					PDImageXObject image = (PDImageXObject) xobject;
					Matrix ctmNew = getGraphicsState()
							.getCurrentTransformationMatrix();
					float imageXScale = ctmNew.getScalingFactorX();
					float imageYScale = ctmNew.getScalingFactorY();

					// position and displayed size in user space units.
					// default pdf coordinate system is left bottom, our default is left
					// top, so the y coordinate is adapted using the page size
					PDRectangle pagesize = getCurrentPage().getCropBox();
					// Example: cm 100 0 0 50 72 700 on a crop box 842 high gives x = 72, w = 100,
					// h = 50 and y = 842 - 700 - 50 = 92, the image's top edge measured from the
					// page top.
					float y = pagesize.getHeight()
							- ctmNew.getTranslateY() - imageYScale;
					float w = Math.abs(imageXScale);
					float h = Math.abs(imageYScale);
					float x = ctmNew.getTranslateX();
					// take scaling into account. a flip will result in negative
					// values
					if (imageXScale < 0) {
						x -= w;
					}
					// With cm 100 0 0 -50 72 750, y is first 842 - 750 + 50 = 142, then minus 50
					// gives 92, the same top edge as in the unflipped case.
					if (imageYScale < 0) {
						y -= h;
					}
					BufferedImage img = null;
					// A missing code throws NotFoundException, which is caught and ignored so
					// plain images are skipped; other exceptions propagate out of processPage.
					try {
						img = image.getImage();
						// readQRCode blackens the decoded image in place before decoding it.
						String result = readQRCode(img);
						if (result.startsWith("##SIG")) {
							// remove "##SIG" and trim
							result = result.substring(5).trim();
							// The stripped body goes in as both text arguments, together with the
							// image's box in page units and the crop box as page size;
							// processField gets true so that w and h come from the image.
							ExtractResult field = new ExtractResult(result,
									result, pageNum, x, y, w, h, pagesize);
							processField(om, field,doc,true);
						}
					} catch (NotFoundException e) {
					}

				} else if (xobject instanceof PDFormXObject) {
					PDFormXObject form = (PDFormXObject) xobject;
					// Recurses into the form's content, so its Do operators reach this method
					// again with the form's matrix applied.
					showForm(form);
				}
			} else {
				// All other operators go to the registered handlers so that q, Q, cm and gs keep
				// the graphics state right for the next Do.
				super.processOperator(operator, operands);
			}
		}

	};

}
