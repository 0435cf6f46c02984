/*
 * Handles a POST to /pdf/search that finds occurrences of a locale-specific search string in a
 * session document and returns the hits as page-relative rectangles. The document is loaded
 * through the document accessor and parsed with PDFBox using its stored password. An anonymous
 * PDFTextStripper then matches the string glyph by glyph and adds each completed match to a shared
 * positions collection. dublettenbereinigung then sorts those positions and drops overlapping
 * neighbours before the result is validated and returned. Failures are logged, rethrown, and
 * rendered by the base service through the class's exception handler.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONDocumentRef;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONSearchPDFResult;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/pdf")
public class InSignPDFSearchService implements Serializable{

	private static final long serialVersionUID = -1L;

	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	@Autowired
	@Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor;

	@Autowired
	@Qualifier("documentAccessor")
	private DocumentAccessor documentAccessor;

	@Autowired
	private IS2MessageSource messsageSource;

	/**
	 * Exceptions escaping this controller, including the RuntimeException thrown by searchPDF, are
	 * written to the response by the base service.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception expp) throws JsonGenerationException, JsonMappingException, IOException {
		getBaseservice().handleExceptions(request, response, expp);
	}
	
	@SuppressWarnings("serial")
	@DocumentedType("Dokument durchsuchen")
	@ResponseBody
	@RequestMapping(value = { "/search" }, method = { RequestMethod.POST }, consumes = { "application/json", "application/xml" }, produces = { "application/json",
			"application/xml" })
	public JSONSearchPDFResult searchPDF(@RequestBody JSONDocumentRef docRef, Locale lokal) {
		// A non-zero error code means validation rejected the request, and that result is returned
		// unchanged.
		JSONSearchPDFResult ret = (JSONSearchPDFResult) getBaseservice().validate(docRef, JSONSearchPDFResult.class);
		if (ret.getError() != 0) {
			return ret;
		}
		final String Search_string;
		String property="pdfviewer.search.string";
		// The search text is not part of the request: it is read from the message source under a
		// fixed key for the request locale, so each locale can search for a different string.
		Search_string=messsageSource.getMessage(property, lokal);
		String sessionid = getBaseservice().getSessionidFromExternToken(docRef.getSessionid());
		getDocumentAccessor().getDocument(getSessionAccessor(), sessionid, docRef.getDocid());
		COSDocument cd = null;
		try {
			Document doc = getDocumentAccessor().getDocument(getSessionAccessor(), sessionid, docRef.getDocid());
			final Collection<JSONPagePosition> positions = new ArrayList<JSONPagePosition>();

			// Resolves to the owner password when one is set and to the user password otherwise;
			// this may be null.
			String password = doc.getCryptOwnerPassword() == null ? doc.getCryptUserPassword() : doc.getCryptOwnerPassword() == null ? null
					: doc.getCryptOwnerPassword();
			RandomAccessBufferedFileInputStream source = new RandomAccessBufferedFileInputStream(doc.getDocumentStorage().createInputStream());
			try {
				PDFParser parser = new PDFParser(source, password);
				parser.parse();
				cd = parser.getDocument();
				try {
					final PDFTextStripper stripper = new PDFTextStripper() {
						// Matching state kept across callbacks: spos is the index of the next
						// expected search character, startpos the first glyph of the current
						// partial match, maxheight the tallest glyph so far scaled by 1.3, and
						// hits the number of completed matches.
						int spos = 0;
						TextPosition startpos = null;
						float maxheight = 0;
						int hits = 0;
						@Override
						protected void processTextPosition(TextPosition text) {
							// Once more than 50 hits exist, every further glyph is ignored, and
							// because the return skips super.processTextPosition the base class
							// stops collecting text too.
							if (hits > 50)
								return;
							// One glyph is compared with one search character, case-insensitively;
							// a mismatch clears all matching state.
							String chr = text.getUnicode().toLowerCase();
							if (chr.equals(Character.toString(Search_string.charAt(spos)).toLowerCase())) {
								if (startpos==null)
									startpos = text;
								spos++;
								maxheight = Math.max(maxheight,text.getHeight() * 1.3f);
								if (spos >= Search_string.length()) {
									// Wert gefunden
									hits++;
									spos = 0;
									// Coordinates become fractions of the page's media box.
									// Example: a start x of 100 on a 595-wide page gives x0 ≈
									// 0.168; a glyph height of 10 gives maxheight 13, so on an
									// 842-high page h ≈ 0.0154 and y0 is the start glyph's y minus
									// 13, divided by 842.
									PDRectangle cropBox = this.getCurrentPage().getMediaBox();
									double pagew = cropBox.getWidth();
									double pageh = cropBox.getHeight();
									double x1 = startpos.getX() / pagew;
									double y1 = (startpos.getY() - maxheight) / pageh;
									double x2 = (text.getX() + text.getWidth()) / pagew;
									double w = x2 - x1;
									double h = maxheight / pageh;
									JSONPagePosition position = new JSONPagePosition();
									// getCurrentPageNo is one-based; positions store zero-based
									// page indices.
									position.setPage(this.getCurrentPageNo() - 1);
									position.setX0(x1);
									position.setY0(y1);
									position.setW(w);
									position.setH(h);
									positions.add(position);
									Log.jlog.info("PDF Fundstelle: " + position.toString());
								}
							} else {
								startpos = null;
								spos = 0;
								maxheight = 0;
							}
							super.processTextPosition(text);
						}
					};
					// Text is only extracted when the content is readable (unencrypted, or
					// decrypted with the password above); otherwise an error 1 result naming the
					// document is returned.
					if (!cd.isEncrypted() || cd.isDecrypted()) {
						PDDocument pddoc = parser.getPDDocument();
						// getText calls processTextPosition for each glyph, so positions is
						// complete before it is read below.
						stripper.getText(pddoc);
						pddoc.close();
						JSONSearchPDFResult output = new JSONSearchPDFResult();
						List<JSONPagePosition> list = dublettenbereinigung(positions);
						output.setError(0);
						output.setMessage("OK");
						output.setPositions(list);
						getBaseservice().validate(output);
						return output;
					} else {
						Log.jlog.info("Dokument \"" + doc.getDisplayNameWithExtension() + "\"ist verschlüsselt!");
						Log.jlog.info("Kein Passwort vorhanden, kann das Dokument nicht entschlüsseln!");
						JSONSearchPDFResult output = new JSONSearchPDFResult();
						output.setError(1);
						output.setMessage("Das Dokument \"" + doc.getDisplayNameWithExtension() + "\" ist verschlüsselt und kann nicht durchsucht werden.");
						getBaseservice().validate(output);
						return output;
					}
				} finally {
					// Closes the COSDocument, if the parser returned one, on either return path;
					// on success pddoc has already been closed.
					if (Collections.singletonList(cd).get(0) != null) {
						cd.close();
					}
				}
			} finally {
				if (Collections.singletonList(source).get(0) != null) {
					source.close();
				}
			}
		} catch (Exception e) {
			Log.jlog.error(e);
			throw new RuntimeException("Fehler bei der PDF-Suche", e);
		}
	}
	
	/**
	 * Drops duplicate hits: after sorting, each position is compared only with its predecessor and
	 * removed when both lie on the same page and their rectangles intersect. With fewer than two
	 * positions, a plain copy is returned.
	 */
	private List<JSONPagePosition> dublettenbereinigung(Collection<JSONPagePosition> positions) {
		if (positions.size()<2)
			return new ArrayList<JSONPagePosition>(positions);
		ArrayList<JSONPagePosition> list = new ArrayList<JSONPagePosition>(positions);
		Collections.sort(list, new Comparator<JSONPagePosition>() {

			@Override
			public int compare(JSONPagePosition o1, JSONPagePosition o2) {
				// Orders by page, then y0, then x0, using a weighted difference truncated to int.
				// Example: on the same page, y0 0.20 against y0 0.10 gives about 100, so the first
				// sorts after the second; different pages differ by at least 100000 before the y
				// and x terms.
				return (int) (o1.getPage().intValue() * 100000.0 - o2.getPage().intValue() * 100000.0 + o1.getY0() * 1000.0 - o2.getY0() * 1000.0 + o1.getX0() - o2.getX0());
			}
		});
		JSONPagePosition c,n;
		// Positions are page fractions, so scaling by 100000 keeps five decimals in the integer
		// Rectangle; x0 0.12345 becomes 12345.
		double f = 100000.0;
		Iterator<JSONPagePosition> it = list.iterator();
		c = it.next();
		Rectangle rectc = new Rectangle((int) (c.getX0() * f),(int) (c.getY0() * f), (int) (c.getW() * f),(int) (c.getH() * f));
		while (it.hasNext()) {
			n = it.next();
			Rectangle rectn = new Rectangle((int) (n.getX0() * f),(int) (n.getY0() * f), (int) (n.getW() * f),(int) (n.getH() * f));
			if (c.getPage().equals(n.getPage()) && rectc.intersects(rectn)) {
				Log.jlog.info("PDFSuche: Entferne Dublette");
				it.remove();
			}
			// The comparison moves on to n even when n was removed, so a chain of overlapping hits
			// is checked pair by pair along the chain.
			rectc = rectn;
			c = n;
		}
		return list;
	}


	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}

	public void setSessionAccessor(SessionAccessor sessionAccessor) {
		this.sessionAccessor = sessionAccessor;
	}

	public DocumentAccessor getDocumentAccessor() {
		return documentAccessor;
	}
	public void setDocumentAccessor(DocumentAccessor documentAccessor) {
		this.documentAccessor = documentAccessor;
	}


}
