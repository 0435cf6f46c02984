package de.is2.insign.fieldparser;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFRegExpTextStripper;
import org.apache.pdfbox.text.RefPoint;
import org.apache.pdfbox.util.ExtractResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds signature fields in a Document by the text search expressions of its
 * SignatureConfigs; the fields are created by the SignatureFieldFactory
 * 
 * 
 */
@Component
public class InSignSignatureTextSearchConverter {

	@Autowired
	private PDFSearch search;
	
	@Autowired
	private SignatureFieldFactory fieldCreator;

	/**
	 * Matches a trailing parenthesised reference point at the end of a search expression, such as
	 * "(bottom,left)".
	 */
	private static final Pattern refPointPattern = Pattern.compile("\\(([,\\s]*[(top)(bottom)(left)(right)][,\\s]*)*\\)$");

	/**
	 * Find signature fields with defined SignatureConfig
	 * Converts the document into a stripper and
	 * processes all the lines of the stripped document looking for the
	 * text search expressions of the SignatureConfigs
	 * @param doc
	 * @return list of SignatureConfigs created from the search hits
	 * @throws IOException
	 * @throws DocumentStoreException
	 */
	public List<SignatureConfig> findSigfields(Document doc) throws IOException, DocumentStoreException {
		// Returns only the new fields; configs that came from the PDF or have no search text are
		// skipped.
		long start = System.currentTimeMillis();
		Map<String, SignatureConfig> byid = new HashMap<>();
		List<SignatureConfig> aslist = new ArrayList<>();
		try (InputStream in = doc.createInputStream(); PDDocument document = PDDocument.load(in)) {
		
		PDFRegExpTextStripper stripper = search.createStripper(document);

		// Computed but not used below.
		int posIndexDisplacement = doc.getAnnotationConfigMap().size()
				+ doc.getSignatureConfigMap().size();
		for (SignatureConfig config : doc.getSignatureConfigMap()) {
			String searchExpression = config.getTextsearch();
			if (StringUtils.isNotBlank(searchExpression) && config.isFromPDF() == false) {
				RefPoint refPoint = new RefPoint("bottom,left"); // default
				Matcher hmatcher = refPointPattern.matcher(searchExpression);
				if (hmatcher.find()) {
					// get the refpoint specifier at the end of the expression
					// and use it
					refPoint = new RefPoint(hmatcher.group(0));
					StringBuffer sb = new StringBuffer();
					// Strips the suffix so only the real search pattern is compiled.
					hmatcher.appendReplacement(sb, "");
					hmatcher.appendTail(sb);
					searchExpression = sb.toString();
				}
				Pattern pattern = Pattern.compile(searchExpression);
				List<ExtractResult> results = stripper.processlines(pattern, refPoint);
				// The counter runs per config rather than per hit, so suffixes keep growing across
				// hits of the same config, e.g. id_1, then id_1_2.
				int counter = 1;
				for (ExtractResult result : results) {
					SignatureConfig converted = processField(config, result);
					if (converted != null) {
						// Search text is cleared so the created field is not searched again.
						converted.setTextsearch("");
						while (byid.containsKey(converted.getId()) || doc
								.getSignatureConfig(converted.getId()) != null) {
							converted.setId(converted.getId() + "_" + counter);
							counter++;
						}
						byid.put(converted.getId(), converted);
						converted.setSource("textsearch");
						aslist.add(converted);
					}
				}
			}
		}

		}
		Log.jlog.debug("textsearch converter took "
				+ (System.currentTimeMillis() - start) + "ms");
		return aslist;
	}

	
	/**
	 * Processes the given field according to SignatureConfig
	 * 
	 * @param config
	 * @param field
	 * @return the possible field
	 */
	protected SignatureConfig processField(SignatureConfig config,
			ExtractResult field) {
		return fieldCreator.createFromSearchHit(config, field);
	}
}
